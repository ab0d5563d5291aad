/*
 * Callbacks reporting token retrieval, room connection and video client creation, each succeeding
 * or failing.
 */
package com.galtevex.weyiandroid.libs;

public interface VideoManagerListener
{
    void TwilioTokenReady();
    void TwilioTokenRetrieveFailed();

    void connectToRoomSuccess();
    void connectToRoomFailed();

    void createVideoClientSuccess();
    void createVideoClientFailed();
}
