package com.galtevex.weyiandroid.listeners;

/**
 * DialogResponseListener
 *
 * Interface to notify activities and utility clients that the user is ready to leave
 * the current screen.
 *
 */
public interface DialogResponseListener {

    /**
     * Called when the user has responded to the dialog
     */
    public void onResponseReady();

}
