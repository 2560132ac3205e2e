// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Where a capturer would deliver camera textures; the stand-in starts no thread for it. */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
