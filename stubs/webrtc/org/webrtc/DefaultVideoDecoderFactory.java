// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Accepted by PeerConnectionFactory.Builder; the stand-in decodes nothing. */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {}
}
