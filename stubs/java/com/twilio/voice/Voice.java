// Stand-in for the Twilio Programmable Voice Android SDK (2.x API), which no registry serves: registration always
// succeeds on the main looper and a push payload (below) becomes a CallInvite; no Twilio servers are reached.
//
// Call-invite push payload (the data map of the FCM message, all values strings):
//   "twi_message_type" = "twilio.voice.call"    a new invite   (or "twilio.voice.cancel": the caller hung up first)
//   "twi_call_sid"     = the call's id, e.g. "CA" + 32 hex digits (required)
//   "twi_from"         = the caller
//   "twi_to"           = the callee (client identity)
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public abstract class Voice {

    public static final String KEY_MESSAGE_TYPE = "twi_message_type";
    public static final String KEY_CALL_SID = "twi_call_sid";
    public static final String KEY_FROM = "twi_from";
    public static final String KEY_TO = "twi_to";
    public static final String TYPE_CALL = "twilio.voice.call";
    public static final String TYPE_CANCEL = "twilio.voice.cancel";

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
                    listener.onError(new RegistrationException(20101, "Invalid access token"), accessToken, fcmToken);
                } else if (fcmToken == null || fcmToken.isEmpty()) {
                    listener.onError(new RegistrationException(31301, "Invalid registration token"), accessToken, fcmToken);
                } else {
                    listener.onRegistered(accessToken, fcmToken);
                }
            }
        });
    }

    /** Calls onCallInvite for a call-invite payload and returns true; otherwise calls onError and returns false. */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data == null ? null : data.get(KEY_MESSAGE_TYPE);
        String sid = data == null ? null : data.get(KEY_CALL_SID);
        if ((TYPE_CALL.equals(type) || TYPE_CANCEL.equals(type)) && sid != null && !sid.isEmpty()) {
            CallInvite.State state = TYPE_CALL.equals(type) ? CallInvite.State.PENDING : CallInvite.State.CANCELED;
            listener.onCallInvite(new CallInvite(sid, data.get(KEY_FROM), data.get(KEY_TO), state));
            return true;
        }
        listener.onError(new MessageException("Message is not a valid Twilio Voice call invite"));
        return false;
    }
}
