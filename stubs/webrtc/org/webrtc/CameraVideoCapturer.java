// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Parameter type of Camera2Enumerator.createCapturer; the stand-in reports no camera events. */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
