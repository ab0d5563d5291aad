// Stand-in for the Twilio Video SDK's LocalVideoTrack (the SDK is served by no registry): enabling or
// disabling it is shown to the rooms it was published to.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LocalVideoTrack extends VideoTrack {

    private final CameraCapturer capturer;
    /** The copies the other members of a room see. */
    final List<RemoteVideoTrackPublication> published = new ArrayList<>();

    private LocalVideoTrack(boolean enabled, CameraCapturer capturer) {
        super(UUID.randomUUID().toString(), enabled);
        this.capturer = capturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer) {
        capturer.capturing = true;
        return new LocalVideoTrack(enabled, capturer);
    }

    public void enable(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        for (RemoteVideoTrackPublication p : new ArrayList<>(published)) p.setEnabled(enable);
    }

    public void release() {
        capturer.capturing = false;
    }
}
