// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Source of a local audio track; no microphone is opened. */
public class AudioSource {
    AudioSource() {}
}
