package com.galtevex.weyiandroid.utils;

/**
 * Connection and provider state changes a session screen reacts to.
 */
public interface DialogErrorInterface {
    void onInternetIssue();
    void onInternetRecover();
    void onProviderOffline();
    void onProviderBack();
}
