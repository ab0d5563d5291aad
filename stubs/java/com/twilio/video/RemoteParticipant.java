// Stand-in for the Twilio Video SDK's RemoteParticipant (the SDK is served by no registry): another member of
// a room, with copies of the tracks it published.
package com.twilio.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoteParticipant implements Participant {

    /**
     * Declares only subscribe and enable callbacks; the real Listener also has publish, unpublish,
     * subscription-failure and data-track callbacks that implementers must write.
     */
    public interface Listener {
        void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track);

        void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track);

        void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track);

        void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track);

        void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);
    }

    private final String identity;
    /** The room this participant is a member of (the one it is seen from is another). */
    final Room source;
    private final List<RemoteVideoTrackPublication> videoTracks = new ArrayList<>();
    private final List<RemoteAudioTrackPublication> audioTracks = new ArrayList<>();
    private Listener listener;

    /** Mirrors the tracks the member of {@code source} published. */
    RemoteParticipant(Room source) {
        this.source = source;
        this.identity = source.identity;
        for (LocalVideoTrack t : source.options.videoTracks) {
            if (t == null) continue;
            RemoteVideoTrackPublication p = new RemoteVideoTrackPublication(this, new RemoteVideoTrack(t.getName(), t.isEnabled()));
            videoTracks.add(p);
            t.published.add(p);
        }
        for (LocalAudioTrack t : source.options.audioTracks) {
            if (t == null) continue;
            RemoteAudioTrackPublication p = new RemoteAudioTrackPublication(this, new RemoteAudioTrack(t.getName(), t.isEnabled()));
            audioTracks.add(p);
            t.published.add(p);
        }
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public List<VideoTrackPublication> getVideoTracks() {
        return Collections.<VideoTrackPublication>unmodifiableList(videoTracks);
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        return Collections.unmodifiableList(videoTracks);
    }

    public List<RemoteAudioTrackPublication> getRemoteAudioTracks() {
        return Collections.unmodifiableList(audioTracks);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    /** Tells the listener, on the main looper, that each track is subscribed (or unsubscribed). */
    void announceTracks(final boolean subscribed) {
        Video.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                for (RemoteVideoTrackPublication p : videoTracks) {
                    if (subscribed) listener.onVideoTrackSubscribed(RemoteParticipant.this, p, p.getRemoteVideoTrack());
                    else listener.onVideoTrackUnsubscribed(RemoteParticipant.this, p, p.getRemoteVideoTrack());
                }
                for (RemoteAudioTrackPublication p : audioTracks) {
                    if (subscribed) listener.onAudioTrackSubscribed(RemoteParticipant.this, p, p.getRemoteAudioTrack());
                    else listener.onAudioTrackUnsubscribed(RemoteParticipant.this, p, p.getRemoteAudioTrack());
                }
            }
        });
    }

    /** Stops mirroring the source's local tracks. */
    void unpublish() {
        for (LocalVideoTrack t : source.options.videoTracks) if (t != null) t.published.removeAll(videoTracks);
        for (LocalAudioTrack t : source.options.audioTracks) if (t != null) t.published.removeAll(audioTracks);
    }
}
