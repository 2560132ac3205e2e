// Stand-in for the WebRTC engine (no media moves).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One call leg. Each method updates the state at once on the caller's thread and queues its
 * observer callbacks on the factory's single signaling thread, so callbacks run after the method
 * has returned, one at a time and in the order they were queued.
 */
public class PeerConnection {
    /** The stand-in never reports these states. */
    public enum SignalingState {}

    /** The stand-in never reports these states. */
    public enum IceConnectionState {}

    /** The stand-in never reports these states. */
    public enum IceGatheringState {}

    public enum PeerConnectionState { CONNECTING, CONNECTED, DISCONNECTED, FAILED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);
    }

    /** A STUN/TURN server entry. The stand-in contacts no server, so the settings are not kept. */
    public static class IceServer {
        private IceServer() {}

        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {}

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    // Each connection gets its own port for its one local host candidate.
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);

    private final Executor signaling;
    private final Observer observer;
    private final int port = NEXT_PORT.getAndIncrement();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private volatile boolean closed;

    PeerConnection(Executor signaling, Observer observer) {
        this.signaling = signaling;
        this.observer = observer;
    }

    /** The offer carries m=video when the constraints ask to receive video or a video track was added. */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean video = wantsVideo(constraints) || hasLocal("video");
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp(video));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /** The answer carries m=video only when the offer has it and this side wants or sends video. */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            post(() -> sdpObserver.onCreateFailure("no remote offer"));
            return;
        }
        boolean video = hasMedia(remoteDescription, "video") && (wantsVideo(constraints) || hasLocal("video"));
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp(video));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    /** Success comes first, then the one local host candidate on the first m-line. */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        post(sdpObserver::onSetSuccess);
        IceCandidate candidate = new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
        post(() -> observer.onIceCandidate(candidate));
        connectIfReady();
    }

    /** As in the engine, a remote track per m-line is announced before the observer hears of success. */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        if (hasMedia(sdp, "audio")) announce(new AudioTrack("remote-audio"));
        if (hasMedia(sdp, "video")) announce(new VideoTrack("remote-video"));
        post(sdpObserver::onSetSuccess);
        connectIfReady();
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    /** Callbacks still queued are dropped, and nothing is reported from now on. */
    public void close() {
        closed = true;
    }

    private void announce(MediaStreamTrack track) {
        RtpReceiver receiver = new RtpReceiver(track);
        post(() -> observer.onAddTrack(receiver, new MediaStream[0]));
    }

    // The connection "comes up" once, as soon as both descriptions are in place.
    private void connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) return;
        connected = true;
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTING));
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
    }

    private void post(Runnable callback) {
        signaling.execute(() -> {
            if (!closed) callback.run();
        });
    }

    private boolean hasLocal(String kind) {
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(kind)) return true;
        }
        return false;
    }

    private static boolean wantsVideo(MediaConstraints constraints) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals("OfferToReceiveVideo")) return pair.getValue().equals("true");
        }
        return false;
    }

    private static boolean hasMedia(SessionDescription sdp, String kind) {
        return ("\n" + sdp.description).contains("\nm=" + kind + " ");
    }

    private String sdp(boolean video) {
        StringBuilder b = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(port).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        section(b, "audio", 0, "111", "opus/48000/2");
        if (video) section(b, "video", 1, "96", "VP8/90000");
        return b.toString();
    }

    // A section sends as well as receives when a local track of its kind was added.
    private void section(StringBuilder b, String kind, int mid, String payload, String codec) {
        b.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append(hasLocal(kind) ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                .append("a=rtpmap:").append(payload).append(' ').append(codec).append("\r\n");
    }
}
