/*
 * Checks that a RatingAdapter row shows the level text for a RatingInfo's score, and that the text
 * follows a score change when the row is reused.
 */
package com.galtevex.weyiandroid.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.adapters.RatingAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RatingInfoTest {

    @Test
    public void scoreTextFollowsTheScoreWithinTheFiveLevels() {
        String[] levels = {"L1", "L2", "L3", "L4", "L5"};
        RatingInfo info = new RatingInfo(3, "Was the interpreter clear?", 4, levels);
        ArrayList<RatingInfo> list = new ArrayList<>();
        list.add(info);
        RatingAdapter adapter = new RatingAdapter(list);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // A null convertView makes the adapter build a new row.
        View row = adapter.getView(0, null, parent);
        assertEquals("L4", ((TextView) row.findViewById(R.id.rating_text)).getText().toString());

        // An unrated question (0) shows the lowest level.
        info.setScore(0);
        // The row from the first call is passed back as convertView, so the adapter must refresh
        // the text on a recycled row and not only when it builds one.
        row = adapter.getView(0, row, parent);
        assertEquals("L1", ((TextView) row.findViewById(R.id.rating_text)).getText().toString());
    }
}
