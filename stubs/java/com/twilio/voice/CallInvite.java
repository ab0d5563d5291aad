// Stand-in for the Twilio Voice SDK's CallInvite (the SDK is served by no registry): made by Voice.handleMessage
// from a push payload; accept gives a Call that connects on the main looper.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CallInvite implements Parcelable {

    public enum State { PENDING, ACCEPTED, REJECTED, CANCELED }

    private final String callSid;
    private final String from;
    private final String to;
    private State state;

    CallInvite(String callSid, String from, String to, State state) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
        this.state = state;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public State getState() {
        return state;
    }

    public Call accept(Context context, Call.Listener listener) {
        state = State.ACCEPTED;
        return new Call(callSid, listener);
    }

    public void reject(Context context) {
        state = State.REJECTED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(state.name());
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString(), in.readString(), State.valueOf(in.readString()));
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
