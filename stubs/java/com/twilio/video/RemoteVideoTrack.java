// Stand-in for the Twilio Video SDK's RemoteVideoTrack (the SDK is served by no registry): another member's
// LocalVideoTrack as seen in a room.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
