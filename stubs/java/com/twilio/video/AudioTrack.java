// Stand-in for the Twilio Video SDK's AudioTrack (the SDK is served by no registry): a name and an enabled flag.
package com.twilio.video;

public class AudioTrack {

    private final String name;
    boolean enabled;

    AudioTrack(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
