// Stand-in for the Twilio Voice SDK's Call (the SDK is served by no registry): a call made by CallInvite.accept
// connects on the main looper; no audio flows. The digits sent are kept.
package com.twilio.voice;

public class Call {

    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final Listener listener;
    private State state = State.CONNECTING;
    private boolean muted;
    private final StringBuilder digits = new StringBuilder();

    Call(Listener listener) {
        this.listener = listener;
        Voice.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.CONNECTING) {
                    state = State.CONNECTED;
                    if (Call.this.listener != null) Call.this.listener.onConnected(Call.this);
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public void sendDigits(String d) {
        if (state == State.CONNECTED && d != null) digits.append(d);
    }

    /** The digits sent while connected, in order. */
    public String getSentDigits() {
        return digits.toString();
    }

    /** Ends the call; the listener hears onDisconnected(call, null) on the main looper. */
    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        Voice.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDisconnected(Call.this, null);
            }
        });
    }
}
