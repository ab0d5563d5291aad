/*
 * Callbacks that hand back a retrieved Bitmap and a progress count, with error messages coming
 * through the inherited onError.
 */
package com.galtevex.weyiandroid.listeners;

import android.graphics.Bitmap;

public interface BitmapURLListener extends ErrorListener {
    void onResponseBitmapRetreival(Bitmap bitmap);
    void onProgressIncrement(int totalNumberOfLoads);
}
