// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Something a VideoTrack can render into; the stand-in has no frames to hand it. */
public interface VideoSink {
}
