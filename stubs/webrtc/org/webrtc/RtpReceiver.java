// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Receives one remote track (in name only). */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
