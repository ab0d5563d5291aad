package com.galtevex.weyiandroid.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image shown on the crop screen (cropimage_cropview).
 */
public class CropView extends ImageView {

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
