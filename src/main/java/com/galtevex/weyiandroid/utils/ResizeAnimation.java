/*
 * Frame by frame, interpolates a view's layout width and height between two sizes over 500 ms.
 */
package com.galtevex.weyiandroid.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width and height from one size to another. It sets its own duration,
 * so callers only start it.
 */
public class ResizeAnimation extends Animation {

    private static final long DURATION = 500;

    private View mView;
    private int mFromWidth;
    private int mFromHeight;
    private int mToWidth;
    private int mToHeight;

    public ResizeAnimation(View view, int fromWidth, int fromHeight, int toWidth, int toHeight) {
        mView = view;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
        setDuration(DURATION);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between the two ends, then truncated: from 100 to 300 at time 0.5 gives 200, and
        // at 0.333 gives 166.
        mView.getLayoutParams().width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        // Changing the params alone does not re-measure the view; requestLayout makes the new size
        // take effect.
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that the view's bounds change while the animation runs.
        return true;
    }
}
