/*
 * Plain mutable holder for two language strings, a description, an image bitmap and an int type
 * code.
 */
package com.galtevex.weyiandroid.libs;

import android.graphics.Bitmap;

public class Certificate {
    public String language1;
    public String language2;
    public String description;
    public Bitmap img;
    public int type;
}
