// Stand-in for the Twilio Video SDK's Participant (the SDK is served by no registry).
package com.twilio.video;

import java.util.List;

public interface Participant {
    String getIdentity();

    List<VideoTrackPublication> getVideoTracks();
}
