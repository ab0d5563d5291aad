/*
 * Callback that receives the headset connection state as a boolean whenever it changes.
 */
package com.galtevex.weyiandroid.listeners;

public interface HeadsetConnectionChangeListener {
    void onConnectionChange(boolean isHeadsetConnected);
}
