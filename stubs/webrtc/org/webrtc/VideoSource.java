// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Source of a local video track; it receives no frames. */
public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {}
}
