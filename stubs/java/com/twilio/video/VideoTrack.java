// Stand-in for the Twilio Video SDK's VideoTrack (the SDK is served by no registry): a name, an enabled
// flag and the renderers attached to it.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {

    private final String name;
    boolean enabled;
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer);
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    /** A copy of the attached renderers. */
    public synchronized List<VideoRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }
}
