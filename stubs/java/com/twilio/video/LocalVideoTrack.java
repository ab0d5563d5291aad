// Stand-in for the Twilio Video SDK's LocalVideoTrack (the SDK is served by no registry): enabling or
// disabling it is shown to the rooms it was published to.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LocalVideoTrack extends VideoTrack {

    /** The copies the other members of a room see. */
    final List<RemoteVideoTrackPublication> published = new ArrayList<>();

    private LocalVideoTrack(boolean enabled) {
        super(UUID.randomUUID().toString(), enabled);
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer) {
        return new LocalVideoTrack(enabled);
    }

    public void enable(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        for (RemoteVideoTrackPublication p : new ArrayList<>(published)) p.setEnabled(enable);
    }

    public void release() {
    }
}
