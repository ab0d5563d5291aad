package com.galtevex.weyiandroid.libs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads camera captures and gallery picks (MediaStore content URIs) into small bitmaps.
 */
public class ImageUtility {

    // Both sides are kept at or above this after the power-of-two downsampling.
    private static final int REQUIRED_SIZE = 300;

    private Context mContext;

    public ImageUtility(Context context) {
        mContext = context;
    }

    /**
     * The file path of the image. Callers take the extension after the last dot, so when the
     * store holds no path the URI's own path is used with an extension from its MIME type
     * (".jpg" if unknown).
     */
    public String findImagePath(Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            logExceptions(e, "Could not query the image path of " + uri, true, false);
        } finally {
            if (cursor != null) cursor.close();
        }
        if (path == null || path.length() == 0) {
            path = uri.getPath() == null ? uri.toString() : uri.getPath();
        }
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        if (!lastSegment.contains(".")) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mContext.getContentResolver().getType(uri));
            path = path + "." + (extension == null ? "jpg" : extension);
        }
        return path;
    }

    /**
     * Decodes the image downsampled by a power of two. Camera captures (fromCamera) are also
     * turned upright from their EXIF orientation; gallery picks are decoded as stored.
     */
    public Bitmap decodeUri(Uri uri, boolean fromCamera) throws FileNotFoundException {
        ContentResolver resolver = mContext.getContentResolver();

        // The first pass reads only the dimensions.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, o);
        close(in);

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while ((width_tmp /= 2) >= REQUIRED_SIZE && (height_tmp /= 2) >= REQUIRED_SIZE) {
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        in = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
        close(in);

        if (fromCamera && bitmap != null) {
            int degrees = getExifRotation(findImagePath(uri));
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        return bitmap;
    }

    private int getExifRotation(String path) {
        if (!new File(path).exists()) {
            return 0;
        }
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            logExceptions(e, null, false, false);
            return 0;
        }
    }

    private void close(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException e) {
            logExceptions(e, null, false, false);
        }
    }

    /**
     * A blank description logs the exception message alone. With withInnerException set, the
     * message and the description are logged together; otherwise only the description.
     */
    private void logExceptions(Exception ex, String addedErrInfo, boolean withInnerException, boolean toast) {
        if (addedErrInfo == null || addedErrInfo.equalsIgnoreCase("") || addedErrInfo.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage(), 'e', "Weyi-ImageUtility...", true);
        } else if (!withInnerException) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + addedErrInfo, 'e', "Weyi-ImageUtility...", true);
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() + "\n(CONT): " + addedErrInfo, 'e', "Weyi-ImageUtility...", true);
        }
    }
}
