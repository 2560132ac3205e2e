// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Base of audio and video tracks: an id, a kind ("audio" or "video") and an enabled flag. */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }
}
