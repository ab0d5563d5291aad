// Stand-in for the Twilio Programmable Voice Android SDK (2.x API), which no registry serves: registration always
// succeeds on the main looper and a push payload (below) becomes a CallInvite; no Twilio servers are reached.
//
// Call-invite push payload (the data map of the FCM message, all values strings; this project's own names):
//   "VoiceMessage" = "CallInvite"    a new invite   (or "CallCancel": the caller hung up first)
//   "Caller"       = the caller
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public abstract class Voice {

    public static final String KEY_MESSAGE_TYPE = "VoiceMessage";
    public static final String KEY_FROM = "Caller";
    public static final String TYPE_CALL = "CallInvite";
    public static final String TYPE_CANCEL = "CallCancel";

    public enum RegistrationChannel { FCM }

    private static LogLevel logLevel = LogLevel.ERROR;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Answers onRegistered on the main looper, or onError when a token is missing. */
    public static void register(Context context, final String accessToken, RegistrationChannel channel,
                                final String fcmToken, final RegistrationListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken.isEmpty()) {
                    listener.onError(new RegistrationException(1, "No access token"), accessToken, fcmToken);
                } else if (fcmToken == null || fcmToken.isEmpty()) {
                    listener.onError(new RegistrationException(2, "No registration token"), accessToken, fcmToken);
                } else {
                    listener.onRegistered(accessToken, fcmToken);
                }
            }
        });
    }

    /** Calls onCallInvite for a call-invite payload and returns true; otherwise calls onError and returns false. */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data == null ? null : data.get(KEY_MESSAGE_TYPE);
        if (TYPE_CALL.equals(type) || TYPE_CANCEL.equals(type)) {
            CallInvite.State state = TYPE_CALL.equals(type) ? CallInvite.State.PENDING : CallInvite.State.CANCELED;
            listener.onCallInvite(new CallInvite(data.get(KEY_FROM), state));
            return true;
        }
        listener.onError(new MessageException("Not a call invite"));
        return false;
    }
}
