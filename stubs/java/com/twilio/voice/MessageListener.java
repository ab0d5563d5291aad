// Stand-in for the Twilio Voice SDK's push-message callback (the SDK is served by no registry).
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);

    void onError(MessageException messageException);
}
