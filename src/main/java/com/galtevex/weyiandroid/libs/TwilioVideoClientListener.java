/*
 * Callbacks for video client setup and access manager creation; failures carry a message.
 */
package com.galtevex.weyiandroid.libs;

public interface TwilioVideoClientListener
{
    void TwilioClientInitialized();
    void TwilioClientInitializedFail(String exceptionMessage);

    void TwilioClientAccessManagerCreated();
    void TwilioClientAccessManagerCreateFailed(String accessMessage);
}
