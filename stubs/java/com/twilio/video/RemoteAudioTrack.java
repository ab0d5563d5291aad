// Stand-in for the Twilio Video SDK's RemoteAudioTrack (the SDK is served by no registry): another member's
// LocalAudioTrack as seen in a room.
package com.twilio.video;

public class RemoteAudioTrack extends AudioTrack {
    RemoteAudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
