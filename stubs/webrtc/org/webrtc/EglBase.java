// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Holds one shared context handle; no EGL display or surface is created. */
public class EglBase {
    /** Opaque handle passed to factories, renderers and texture helpers. */
    public static class Context {
        Context() {}
    }

    private final Context context = new Context();

    private EglBase() {}

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
