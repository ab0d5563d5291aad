package com.galtevex.weyiandroid.listeners;

/**
 * APICommunicationListener
 *
 * Interface used to publish any occuring errors, progress increments as well as result
 * completions that occur while interacting with the WEYI API.
 *
 */
public interface APICommunicationListener extends ErrorListener {

    /**
     * Called to indicate that a response from the API has been received
     * and is ready to be acted upon.
     *
     * @param responseCode - the response code returned from accessing the API
     * @param data - the resulting data payload to be returned
     */
    void onResponseAPICommunication(int responseCode, String data);

    /**
     * Called to indicate to the user that a progress increment has occured
     * while the API call is underway.
     *
     * @param totalNumberOfLoads - the total number APIClient load ops to be performed
     */
    void onProgressIncrement(int totalNumberOfLoads);
}
