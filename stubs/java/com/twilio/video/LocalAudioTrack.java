// Stand-in for the Twilio Video SDK's LocalAudioTrack (the SDK is served by no registry): enabling or
// disabling it is shown to the rooms it was published to; no microphone is opened.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LocalAudioTrack extends AudioTrack {

    /** The copies the other members of a room see. */
    final List<RemoteAudioTrackPublication> published = new ArrayList<>();

    private LocalAudioTrack(boolean enabled) {
        super(UUID.randomUUID().toString(), enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public void enable(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        for (RemoteAudioTrackPublication p : new ArrayList<>(published)) p.setEnabled(enable);
    }

    public void release() {
    }
}
