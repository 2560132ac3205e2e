// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

public class RendererCommon {
    /** Parameter type of SurfaceViewRenderer.init; the stand-in renders no frames to report. */
    public interface RendererEvents {
    }
}
