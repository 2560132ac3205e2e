// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

import android.content.Context;

/** Lists one front camera ("front") and one back camera ("back"). */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() {
        return new String[] {"front", "back"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return "back".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(isFrontFacing(deviceName));
    }

    /** Opens no camera and produces no frames; it only tracks which camera is selected. */
    private static class Capturer implements CameraVideoCapturer {
        private boolean front;

        Capturer(boolean front) {
            this.front = front;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
                CapturerObserver capturerObserver) {}

        @Override
        public void startCapture(int width, int height, int framerate) {}

        @Override
        public void stopCapture() {}

        @Override
        public void dispose() {}

        @Override
        public boolean isScreencast() {
            return false;
        }

        /** Flips between the two cameras and reports the new side at once, on the caller's thread. */
        @Override
        public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
            front = !front;
            switchEventsHandler.onCameraSwitchDone(front);
        }
    }
}
