// Stand-in for the Twilio Video SDK's Room (the SDK is served by no registry): one member's connection to an
// in-process room (see Video.java); the others in the room are its RemoteParticipants.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Room {

    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        default void onRecordingStarted(Room room) {
        }

        default void onRecordingStopped(Room room) {
        }
    }

    final Context app;
    private final String name;
    final String identity;
    final ConnectOptions options;
    private final Listener listener;
    private State state = State.CONNECTING;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();

    Room(Context app, String name, String identity, ConnectOptions options, Listener listener) {
        this.app = app;
        this.name = name;
        this.identity = identity;
        this.options = options;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    /** The other members, in the order they joined. */
    public synchronized List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants);
    }

    /** Joins on the main looper: this member's listener hears onConnected, the others onParticipantConnected. */
    void connect() {
        Video.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTING) return;
                // This stub fails a connect only when the identity or room name is missing or
                // empty, and it never checks the token; the real SDK authenticates the access
                // token with Twilio's servers.
                if (identity == null || identity.isEmpty() || name == null || name.isEmpty()) {
                    state = State.DISCONNECTED;
                    listener.onConnectFailure(Room.this, new TwilioException("No access token or room name"));
                    return;
                }
                List<Room> members = Video.roomsNamed(name, app);
                for (Room other : members) {
                    RemoteParticipant seenHere = new RemoteParticipant(other);
                    RemoteParticipant seenThere = new RemoteParticipant(Room.this);
                    synchronized (Room.this) {
                        remoteParticipants.add(seenHere);
                    }
                    synchronized (other) {
                        other.remoteParticipants.add(seenThere);
                    }
                    other.listener.onParticipantConnected(other, seenThere);
                    seenThere.announceTracks(true);
                }
                members.add(Room.this);
                state = State.CONNECTED;
                listener.onConnected(Room.this);
                for (RemoteParticipant p : getRemoteParticipants()) p.announceTracks(true);
            }
        });
    }

    /** Leaves the room: the others hear onParticipantDisconnected, this member's listener onDisconnected(room, null). */
    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        boolean wasConnected = state == State.CONNECTED;
        state = State.DISCONNECTED;
        if (wasConnected) {
            List<Room> members = Video.roomsNamed(name, app);
            members.remove(this);
            for (Room other : members) {
                for (RemoteParticipant p : other.getRemoteParticipants()) {
                    if (p.source != this) continue;
                    synchronized (other) {
                        other.remoteParticipants.remove(p);
                    }
                    p.unpublish();
                    p.announceTracks(false);
                    final Room o = other;
                    final RemoteParticipant gone = p;
                    Video.post(new Runnable() {
                        @Override
                        public void run() {
                            o.listener.onParticipantDisconnected(o, gone);
                        }
                    });
                }
            }
            for (RemoteParticipant p : getRemoteParticipants()) p.unpublish();
            if (members.isEmpty()) Video.ROOMS.remove(name);
        }
        Video.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(Room.this, null);
            }
        });
    }
}
