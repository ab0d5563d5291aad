package com.galtevex.weyiandroid.listeners;

/**
 * UIElementUpdateListener
 *
 * Interface to notify activities that there are occuring errors, interaction progress
 * increments as well as when async update tasks are complete. These asynchronous operations
 * provide the mechanism that ensure the UI is updated to be in sync with the states of the
 * underlying data.
 *
 */
public interface UIElementUpdateListener extends ErrorListener{

    /**
     * Triggered when the async UI update tasks complete
     */
    public void onResponseUIElementUpdateComplete();

    /**
     * Called to indicate to the user that a progress increment has occured while
     * the API call is underway. This can be used to set the level in the progress bar.
     *
     * @param totalNumberOfLoads - the total number APIClient load ops to be performed
     */
    public void onProgressIncrement(int totalNumberOfLoads);
}
