// Stand-in for the Twilio Voice SDK's CallInvite (the SDK is served by no registry): made by Voice.handleMessage
// from a push payload; accept gives a Call that connects on the main looper.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CallInvite implements Parcelable {

    public enum State { PENDING, ACCEPTED, CANCELED }

    private final String from;
    private State state;

    CallInvite(String from, State state) {
        this.from = from;
        this.state = state;
    }

    public String getFrom() {
        return from;
    }

    public State getState() {
        return state;
    }

    public Call accept(Context context, Call.Listener listener) {
        state = State.ACCEPTED;
        return new Call(listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(state.name());
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), State.valueOf(in.readString()));
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
