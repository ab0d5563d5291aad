// Stand-in for the Twilio Voice SDK's registration callback (the SDK is served by no registry).
package com.twilio.voice;

public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
