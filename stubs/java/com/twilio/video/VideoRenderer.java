// Stand-in for the Twilio Video SDK's renderer interface (the SDK is served by no registry); no frames are drawn.
package com.twilio.video;

public interface VideoRenderer {
}
