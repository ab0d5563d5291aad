package com.galtevex.weyiandroid.utils;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A file attached to a chat bubble. getType() is "audio" or "photo", and ChatBubble casts by it.
 */
public abstract class ChatFile {

    protected String name;
    protected Context context;

    public ChatFile(String name, Context context) {
        this.name = name;
        this.context = context;
    }

    public abstract String getType();

    /** Adds a fresh view of this file to the bubble's file row. */
    public abstract void addFileToLayout(ViewGroup layout, Context context);

    /** Thumbnail and button size: 60dp. */
    protected static int fileViewSize(Context context) {
        return (int) (60 * context.getResources().getDisplayMetrics().density);
    }
}
