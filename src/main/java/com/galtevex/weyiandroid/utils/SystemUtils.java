/*
 * Supplies two kinds of helper: a runtime request for the audio and camera permissions, and short
 * text descriptions of exceptions for logs. getDescription(String, Throwable) goes to the
 * innermost cause, picks a stack frame through getBestStackTraceElement, and formats it with the
 * three-argument getDescription.
 */
package com.galtevex.weyiandroid.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.TreeSet;

public class SystemUtils {

    /**
     * Class-name prefixes, iterated in sorted order; a frame whose class starts with any of them
     * is preferred. When it holds no prefix, the top frame is used.
     */
    private static final TreeSet<String> treeSet = new TreeSet<>();

    public static void askPermissions(Activity activity) {
        ArrayList<String> permissions = new ArrayList<>();
        // Ends as 1 only when audio is missing and no rationale should be shown; a rationale case,
        // or a missing camera alone, leaves 2.
        int requestCode = 2;
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                requestCode = 2;
            } else {
                requestCode = 1;
            }
            permissions.add(Manifest.permission.RECORD_AUDIO);

        }

        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);

        }

        // All missing permissions go in one request; nothing is requested when both are already
        // granted.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
        }
    }
    
    public static String getLineNumber() {
        return "(LINE: " + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") ";
    }

    /**
     * indexShift moves further from this method: 1 reads index 4, one frame deeper than
     * getLineNumber() reads.
     */
    public static String getLineNumber(int indexShift) {
        return "(LINE: " + Thread.currentThread().getStackTrace()[indexShift + 3].getLineNumber() + ") ";
    }

    /**
     * Follows getCause until it returns null; an exception without a cause is returned as is.
     */
    protected static Throwable getCause(Throwable e) {
        Throwable cause = null;
        Throwable result = e;

        while (null != (cause = result.getCause())) {
            result = cause;
        }
        return result;
    }

    /**
     * Returns null for a missing or empty trace.
     */
    protected static StackTraceElement getBestStackTraceElement(Throwable e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        if ((stackTrace != null) && (stackTrace.length != 0)) {
            for (StackTraceElement element : stackTrace) {
                String className = element.getClassName();

                for (String string : treeSet) {
                    if (className.startsWith(string)) {
                        return element;
                    }
                }
            }
            return stackTrace[0];
        } else {
            return null;
        }
    }

    protected static String getDescription(Throwable e, StackTraceElement element, String preface) {
        StringBuilder stringBuilder = new StringBuilder();

        String eClassName = e.getClass().getSimpleName();
        stringBuilder.append(eClassName);

        if (element != null) {
            String elementFileName = element.getClassName();
            String[] elementNameParts = elementFileName.split("\\.");
            String name = elementNameParts != null && (elementNameParts.length > 0) ? elementNameParts[elementNameParts.length - 1] : "unknown";
            stringBuilder.append(String.format(" (@%s:%s:%s)",
                    name,
                    element.getMethodName(),
                    element.getLineNumber()));
        }

        if (preface != null) {
            stringBuilder.append(String.format(" {%s}", preface));
        }

        return stringBuilder.toString();
    }

    public static String getDescription(String preface, Throwable e) {
        StackTraceElement element = getBestStackTraceElement(getCause(e));
        return getDescription(getCause(e), element, preface);
    }
}
