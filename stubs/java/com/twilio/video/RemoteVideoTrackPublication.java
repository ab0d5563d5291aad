// Stand-in for the Twilio Video SDK's RemoteVideoTrackPublication (the SDK is served by no registry).
package com.twilio.video;

public class RemoteVideoTrackPublication implements VideoTrackPublication {

    final RemoteParticipant participant;
    private final RemoteVideoTrack track;

    RemoteVideoTrackPublication(RemoteParticipant participant, RemoteVideoTrack track) {
        this.participant = participant;
        this.track = track;
    }

    /**
     * This stub always returns the track; the real SDK returns null until the track is subscribed.
     */
    public RemoteVideoTrack getRemoteVideoTrack() {
        return track;
    }

    @Override
    public VideoTrack getVideoTrack() {
        return track;
    }

    public String getTrackName() {
        return track.getName();
    }

    public boolean isTrackEnabled() {
        return track.isEnabled();
    }

    void setEnabled(final boolean enable) {
        track.enabled = enable;
        Video.post(new Runnable() {
            @Override
            public void run() {
                RemoteParticipant.Listener l = participant.getListener();
                if (l == null) return;
                if (enable) l.onVideoTrackEnabled(participant, RemoteVideoTrackPublication.this);
                else l.onVideoTrackDisabled(participant, RemoteVideoTrackPublication.this);
            }
        });
    }
}
