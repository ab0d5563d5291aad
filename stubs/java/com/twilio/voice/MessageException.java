// Stand-in for the Twilio Voice SDK's push-message error (the SDK is served by no registry).
package com.twilio.voice;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
