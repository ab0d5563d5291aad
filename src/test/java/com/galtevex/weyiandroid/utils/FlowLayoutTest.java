package com.galtevex.weyiandroid.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    private static View child(FlowLayout layout, int width, int height) {
        View v = new View(RuntimeEnvironment.getApplication());
        layout.addView(v, new ViewGroup.MarginLayoutParams(width, height));
        return v;
    }

    @Test
    public void childrenWrapIntoRowsAtTheRightEdge() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        View a = child(layout, 40, 20), b = child(layout, 40, 30), c = child(layout, 40, 20), wide = child(layout, 120, 10);

        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        // Row 1: a and b (the row is as tall as b). Row 2: c. Row 3: the child wider than the row, alone.
        assertEquals(0, a.getLeft());
        assertEquals(40, b.getLeft());
        assertEquals(0, c.getLeft());
        assertEquals(30, c.getTop());
        assertEquals(0, wide.getLeft());
        assertEquals(50, wide.getTop());
        assertEquals(60, layout.getMeasuredHeight());
    }
}
