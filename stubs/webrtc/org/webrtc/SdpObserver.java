// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Result of create/set description calls, always called on the signaling thread. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
