package com.galtevex.weyiandroid.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResizeAnimationTest {

    @Test
    public void runsOverItsOwnDurationToTheTargetSize() {
        View preview = new View(RuntimeEnvironment.getApplication());
        preview.setLayoutParams(new ViewGroup.LayoutParams(1080, 1440));
        ResizeAnimation a = new ResizeAnimation(preview, 1080, 1440, 1080 / 4, 1080 / 3);
        a.setStartTime(0);

        a.getTransformation(0, new Transformation());
        assertEquals(1080, preview.getLayoutParams().width);

        a.getTransformation(a.getDuration(), new Transformation());
        assertEquals(270, preview.getLayoutParams().width);
        assertEquals(360, preview.getLayoutParams().height);
    }
}
