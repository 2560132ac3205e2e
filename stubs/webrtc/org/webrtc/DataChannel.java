// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

/** Only a parameter type of PeerConnection.Observer; the stand-in opens no data channels. */
public class DataChannel {
}
