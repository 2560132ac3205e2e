// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A plain black view in place of the video surface; mirroring flips it horizontally. */
public class SurfaceViewRenderer extends View implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1f : 1f);
    }

    public void release() {}
}
