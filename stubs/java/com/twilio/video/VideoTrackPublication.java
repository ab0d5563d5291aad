// Stand-in for the Twilio Video SDK's VideoTrackPublication (the SDK is served by no registry).
package com.twilio.video;

public interface VideoTrackPublication {
    VideoTrack getVideoTrack();
}
