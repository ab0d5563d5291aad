// Stand-in for the Twilio Video SDK's error type (the SDK is served by no registry).
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) {
        super(message);
    }
}
