// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Sends one local track (in name only). */
public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
