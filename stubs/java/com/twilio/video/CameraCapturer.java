// Stand-in for the Twilio Video SDK's CameraCapturer (the SDK is served by no registry): keeps the camera
// side; no camera is opened.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer {

    public enum CameraSource { FRONT_CAMERA, BACK_CAMERA }

    private CameraSource source;

    public CameraCapturer(Context context, CameraSource source) {
        this.source = source;
    }

    public CameraSource getCameraSource() {
        return source;
    }

    public void switchCamera() {
        source = source == CameraSource.FRONT_CAMERA ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
    }

    public void stopCapture() {
    }
}
