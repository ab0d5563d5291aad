// Stand-in for the Twilio Video SDK's ConnectOptions (the SDK is served by no registry).
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class ConnectOptions {

    final String accessToken;
    final String roomName;
    final List<LocalVideoTrack> videoTracks;
    final List<LocalAudioTrack> audioTracks;

    private ConnectOptions(Builder b) {
        accessToken = b.accessToken;
        roomName = b.roomName;
        videoTracks = b.videoTracks;
        audioTracks = b.audioTracks;
    }

    public static class Builder {
        private final String accessToken;
        private String roomName;
        private List<LocalVideoTrack> videoTracks = new ArrayList<>();
        private List<LocalAudioTrack> audioTracks = new ArrayList<>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> tracks) {
            videoTracks = new ArrayList<>(tracks);
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> tracks) {
            audioTracks = new ArrayList<>(tracks);
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
