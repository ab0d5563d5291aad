package com.galtevex.weyiandroid.libs;

import android.content.Context;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Tells whether a response body is a JSONObject or a JSONArray. The flags describe the last
 * parse only; text that is neither gives null and clears them.
 */
public class JSONBuilder {

    private Context mContext;
    private boolean mIsArray;
    private boolean mIsObject;

    public JSONBuilder(Context context) {
        mContext = context;
    }

    /**
     * Returns a JSONObject, a JSONArray, or null when the text is not JSON. It never throws, so
     * callers may use it without a try block.
     */
    public Object parseStringToJSON(String text) {
        mIsArray = false;
        mIsObject = false;
        if (text == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(text.trim()).nextValue();
            if (value instanceof JSONObject) {
                mIsObject = true;
                return value;
            }
            if (value instanceof JSONArray) {
                mIsArray = true;
                return value;
            }
        } catch (JSONException e) {
            if (GlobalConstants.DEBUG(mContext)) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Not JSON format: " + e.getMessage(), 'i', "Weyi-JSONBuilder....", false);
            }
        }
        return null;
    }

    public boolean isArray() {
        return mIsArray;
    }

    public boolean isObject() {
        return mIsObject;
    }

    public boolean isJSON() {
        return mIsArray || mIsObject;
    }
}
