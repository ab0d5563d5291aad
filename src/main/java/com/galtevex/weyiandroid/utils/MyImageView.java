/*
 * An ImageView subclass that adds nothing, with only the constructor that layout inflation calls.
 */
package com.galtevex.weyiandroid.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The full-screen image of ImageViewFragment (fragmentImageView).
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
