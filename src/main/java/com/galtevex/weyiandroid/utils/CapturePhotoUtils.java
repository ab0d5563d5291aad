package com.galtevex.weyiandroid.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;

import java.io.OutputStream;

/**
 * Saves a bitmap to the device gallery as a JPEG with its add and taken dates set, like
 * MediaStore.Images.Media.insertImage.
 */
public class CapturePhotoUtils {

    /**
     * Returns the new gallery entry's URL, or null when nothing was saved. A null bitmap saves
     * nothing, and a failed write removes the half-made entry.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        if (source == null) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("No bitmap to save: " + title, 'w', "Weyi-CapturePhotoUti", false);
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, title);
        values.put(Images.Media.DESCRIPTION, description);
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        try {
            url = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream imageOut = cr.openOutputStream(url);
            try {
                source.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
            } finally {
                imageOut.close();
            }
        } catch (Exception e) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-CapturePhotoUti", true);
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }
        return url == null ? null : url.toString();
    }
}
