package com.galtevex.weyiandroid.listeners;

/**
 * ErrorListener
 *
 * Generic listener that will be used for low level clients so that
 * they can propagate errors upwards to their entry-points in the higher
 * level activities.
 *
 */
public interface ErrorListener {
    /**
     * Receives the error message raised by a lower-level client, to be passed upward.
     */
    public void onError(String errorMsg);
}
