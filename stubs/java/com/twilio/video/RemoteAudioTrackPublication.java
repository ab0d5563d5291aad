// Stand-in for the Twilio Video SDK's RemoteAudioTrackPublication (the SDK is served by no registry).
package com.twilio.video;

public class RemoteAudioTrackPublication {

    final RemoteParticipant participant;
    private final RemoteAudioTrack track;

    RemoteAudioTrackPublication(RemoteParticipant participant, RemoteAudioTrack track) {
        this.participant = participant;
        this.track = track;
    }

    public RemoteAudioTrack getRemoteAudioTrack() {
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
                if (enable) l.onAudioTrackEnabled(participant, RemoteAudioTrackPublication.this);
                else l.onAudioTrackDisabled(participant, RemoteAudioTrackPublication.this);
            }
        });
    }
}
