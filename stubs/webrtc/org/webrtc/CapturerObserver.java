// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Link from a capturer to its VideoSource; no frames travel over it. */
public interface CapturerObserver {
}
