// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Accepted by PeerConnectionFactory.Builder; the stand-in encodes nothing. */
public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {}
}
