/*
 * Runs at most one WebRTC voice or video call at a time, signalled over the socket client, and
 * publishes the call's state and its local and remote video tracks as flows. Outgoing calls go
 * Idle or Ended to Outgoing to Active once the answer is applied. Incoming offers go to Incoming
 * and then to Active once the user accepts. Each path first refreshes the cached TURN credentials,
 * then builds the peer connection with local tracks, then exchanges SDP. Remote ICE candidates
 * wait in a locked queue until a remote description exists. Every way out, whether local, remote
 * or a network failure, goes through teardown, which releases media and ends in Ended.
 */
package com.solravia.messenger.call

import android.content.Context
import android.media.AudioManager

import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.remote.ChatApi
import com.solravia.messenger.data.remote.IceCandidatePayload
import com.solravia.messenger.data.remote.TurnCredentialsDto
import com.solravia.messenger.data.remote.WsClient
import com.solravia.messenger.data.remote.WsEvent

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * eglBase is public, and its context is handed to the capture thread's SurfaceTextureHelper when
 * video is set up.
 */
@Singleton
class CallManager @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val factory: PeerConnectionFactory,
    private val ws: WsClient,
    private val tokenStore: TokenStore,
    private val chatApi: ChatApi,
    val eglBase: EglBase
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope, so the socket
     * collector started in init keeps running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val audioManager: AudioManager =
        ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * This is the single source of truth for call phase. The id helper, the guards at the top of
     * the public methods and the busy check all read it.
     */
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()
    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()

    // Set on the call's coroutine and read on the socket collector and the signalling thread.
    @Volatile private var pc: PeerConnection? = null
    /**
     * These flags stop a second audio or video track from being added. Teardown resets them so the
     * next call adds fresh tracks.
     */
    private var localAudioInited = false
    private var localVideoInited = false
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceHelper: SurfaceTextureHelper? = null

    // Remote ICE candidates queued until the remote description is set. Queueing and draining both
    // hold its lock.
    private val pendingIce = mutableListOf<IceCandidate>()

    // ===== TURN credentials cache =====
    @Volatile private var turnCreds: TurnCredentialsDto? = null
    /**
     * Milliseconds since the epoch of the last successful fetch. It stays 0 until one succeeds.
     */
    @Volatile private var turnFetchedAt = 0L

    @Volatile
    private var usingFrontCamera = true

    init {
        scope.launch {
            // The collector lives as long as the singleton. Socket events other than the four call
            // events are ignored.
            ws.events.collect { e ->
                when (e) {
                    is WsEvent.CallOffer -> onRemoteOffer(e)
                    is WsEvent.CallAnswer -> onRemoteAnswer(e)
                    is WsEvent.CallIce -> onRemoteIce(e)
                    is WsEvent.CallEnd -> onRemoteEnd(e)
                    else -> {}
                }
            }
        }
    }

    // ===== outgoing =====
    fun callUser(peerId: Long, video: Boolean = false) {
        // A call only starts from Idle or Ended. While a call is ringing or active, the request
        // returns without feedback.
        if (_state.value !is CallState.Idle && _state.value !is CallState.Ended) return
        // This random id ties the offer, answer, ICE and end messages together. Events carrying
        // any other id are dropped against currentCallId.
        val callId = UUID.randomUUID().toString()
        // State is set before the launch so that currentCallId already returns this id. A hangup
        // during the TURN fetch then changes it and the check below stops setup.
        _state.value = CallState.Outgoing(peerId, callId, video)
        scope.launch {
            refreshTurnIfNeeded()
            // A call hung up while the credentials were fetched is not set up any more.
            if (currentCallId() != callId) return@launch
            ensurePeerConnection(peerId, callId, video)
            // The offer is created only after ensurePeerConnection has added the local tracks. It
            // is sent without waiting for setLocalDescription to succeed. Local candidates go out
            // through the observer once gathering starts.
            pc?.createOffer(object : SimpleSdp() {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    pc?.setLocalDescription(SimpleSdp(), sdp)
                    ws.sendCallOffer(peerId, callId, sdp.description, video)
                }
            }, mediaConstraints(video))
        }
    }

    // ===== incoming =====
    private fun onRemoteOffer(ev: WsEvent.CallOffer) {
        // reject with "busy" if already in a call, or while another call is ringing
        if (_state.value is CallState.Active || _state.value is CallState.Outgoing || _state.value is CallState.Incoming) {
            // The busy reply names the caller and this offer's id and leaves the current call's
            // state untouched.
            ws.sendCallEnd(ev.fromUserId, ev.callId, "busy")
            return
        }
        // Only reached from Idle or Ended. The offer SDP is held in the state until acceptIncoming
        // or declineIncoming.
        _state.value = CallState.Incoming(ev.fromUserId, ev.callId, ev.sdp, ev.video)
    }

    fun acceptIncoming() {
        // This is a no-op unless an offer is ringing.
        val s = _state.value as? CallState.Incoming ?: return
        scope.launch {
            refreshTurnIfNeeded()
            // A call declined or ended while the credentials were fetched is not answered.
            if (currentCallId() != s.callId) return@launch
            ensurePeerConnection(s.peerId, s.callId, s.video)
            doAccept(s)
        }
    }

    /**
     * The order is: apply the offer, flush queued candidates, create the answer, set it locally,
     * send it, then go Active. The connection is read once into a local, so the callbacks keep
     * using that instance even if teardown clears the field.
     */
    private fun doAccept(s: CallState.Incoming) {
        val pc = pc ?: return
        pc.setRemoteDescription(object : SimpleSdp() {
            override fun onSetSuccess() {
                flushPendingIce()
                pc.createAnswer(object : SimpleSdp() {
                    override fun onCreateSuccess(sdp: SessionDescription) {
                        pc.setLocalDescription(SimpleSdp(), sdp)
                        ws.sendCallAnswer(s.peerId, s.callId, sdp.description)
                        transitionToActive(s.peerId, s.callId, s.video)
                    }
                }, mediaConstraints(s.video))
            }
        }, SessionDescription(SessionDescription.Type.OFFER, s.offerSdp))
    }

    /**
     * The same reason goes to the peer and into the Ended state.
     */
    fun declineIncoming(reason: String = "declined") {
        val s = _state.value as? CallState.Incoming ?: return
        ws.sendCallEnd(s.peerId, s.callId, reason)
        teardown(reason)
    }

    // ===== remote-driven =====
    private fun onRemoteAnswer(ev: WsEvent.CallAnswer) {
        // An answer is applied only while Outgoing with a matching id. Late or duplicate answers
        // after the call is Active are dropped.
        val out = _state.value as? CallState.Outgoing ?: return
        if (out.callId != ev.callId) return
        pc?.setRemoteDescription(object : SimpleSdp() {
            override fun onSetSuccess() {
                flushPendingIce()
                transitionToActive(out.peerId, out.callId, out.video)
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, ev.sdp))
    }

    private fun onRemoteIce(ev: WsEvent.CallIce) {
        // Candidates for another call, or those arriving when no call is in progress, are
        // discarded.
        if (currentCallId() != ev.callId) return
        val ice = IceCandidate(ev.ice.sdpMid, ev.ice.sdpMLineIndex, ev.ice.candidate)
        // A candidate is queued when there is no connection yet or no remote description. The
        // queue is drained after setRemoteDescription succeeds; checking and queueing under the
        // queue's lock keeps a candidate from landing in a queue that was already drained.
        synchronized(pendingIce) {
            // Example: a candidate that arrives while the answer is still pending sees a null
            // remote description and is queued. The next one, arriving after onSetSuccess, is
            // added directly.
            val ready = pc?.remoteDescription != null
            pc?.let { if (ready) it.addIceCandidate(ice) else pendingIce.add(ice) }
                ?: pendingIce.add(ice)
        }
    }

    /**
     * When the peer gives no reason, the call ends with "remote_ended".
     */
    private fun onRemoteEnd(ev: WsEvent.CallEnd) {
        if (currentCallId() != ev.callId) return
        teardown(ev.reason ?: "remote_ended")
    }

    /**
     * Returns null in Idle and Ended, so id comparisons fail there.
     */
    private fun currentCallId(): String? = when (val s = _state.value) {
        is CallState.Outgoing -> s.callId
        is CallState.Incoming -> s.callId
        is CallState.Active -> s.callId
        else -> null
    }

    /**
     * The end message is sent only while a call is in progress. Teardown still runs from Idle,
     * moving the state to Ended with the reason.
     */
    fun hangup(reason: String = "ended") {
        when (val s = _state.value) {
            is CallState.Outgoing -> ws.sendCallEnd(s.peerId, s.callId, reason)
            is CallState.Incoming -> ws.sendCallEnd(s.peerId, s.callId, reason)
            is CallState.Active -> ws.sendCallEnd(s.peerId, s.callId, reason)
            else -> {}
        }
        teardown(reason)
    }

    /**
     * Muting disables the audio sender tracks but keeps them in the connection, so no
     * renegotiation happens. Example: muted false gives newMuted true and setEnabled(false).
     */
    fun toggleMute() {
        val s = _state.value as? CallState.Active ?: return
        val newMuted = !s.muted
        pc?.senders?.forEach { sender ->
            val track = sender.track()
            if (track != null && track.kind() == "audio") {
                track.setEnabled(!newMuted)
            }
        }
        _state.value = s.copy(muted = newMuted)
    }

    /**
     * Only allowed while Active. The flag in the state mirrors the AudioManager setting.
     */
    fun toggleSpeaker() {
        val s = _state.value as? CallState.Active ?: return
        val newSpeaker = !s.speaker
        audioManager.isSpeakerphoneOn = newSpeaker
        _state.value = s.copy(speaker = newSpeaker)
    }

    /**
     * Does nothing when there is no camera capturer, as in voice calls or after teardown.
     */
    fun switchCamera() {
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                usingFrontCamera = isFrontCamera
            }
            override fun onCameraSwitchError(errorDescription: String?) { /* noop */ }
        })
    }

    // ===== internals =====
    private fun transitionToActive(peerId: Long, callId: String, videoCall: Boolean) {
        // Communication mode routes audio for a call. The speaker is on for video calls and off
        // for voice calls, matching the initial speaker flag.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = videoCall
        // startedAt is wall-clock time when the call became Active, not when it was dialled.
        _state.value = CallState.Active(
            peerId = peerId,
            callId = callId,
            startedAt = System.currentTimeMillis(),
            muted = false,
            speaker = videoCall,
            video = videoCall
        )
    }

    /**
     * Each release is wrapped on its own so one failure does not skip the rest. Fields are nulled
     * so ensurePeerConnection builds a fresh connection next time. The method can also run on a
     * WebRTC thread from onConnectionChange.
     */
    private fun teardown(reason: String) {
        try { pc?.close() } catch (_: Throwable) {}
        pc = null
        synchronized(pendingIce) { pendingIce.clear() }
        localAudioInited = false
        try { videoCapturer?.stopCapture() } catch (_: Throwable) {}
        try { videoCapturer?.dispose() } catch (_: Throwable) {}
        videoCapturer = null
        try { videoSource?.dispose() } catch (_: Throwable) {}
        videoSource = null
        try { surfaceHelper?.dispose() } catch (_: Throwable) {}
        surfaceHelper = null
        localVideoInited = false
        _localVideo.value = null
        _remoteVideo.value = null
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
        _state.value = CallState.Ended(reason)
    }

    /**
     * The clear happens under the same lock as onRemoteIce, so no candidate slips in between
     * adding and clearing.
     */
    private fun flushPendingIce() {
        val cur = pc ?: return
        synchronized(pendingIce) {
            pendingIce.forEach { cur.addIceCandidate(it) }
            pendingIce.clear()
        }
    }

    // ===== TURN creds =====
    // Refetches when nothing is cached or half of the TTL has passed.
    private suspend fun refreshTurnIfNeeded() {
        // Example: a ttl of 3600 s gives 3,600,000 ms, so a refetch happens once more than
        // 1,800,000 ms have passed. With nothing cached, ttlMs is 0 and a fetch always happens. A
        // failed fetch is swallowed, leaving the old credentials or the STUN default.
        val ttlMs = (turnCreds?.ttl ?: 0L) * 1000L
        val expired = ttlMs == 0L || (System.currentTimeMillis() - turnFetchedAt) > (ttlMs / 2)
        if (!expired) return
        runCatching { chatApi.turnCredentials() }.onSuccess {
            turnCreds = it
            turnFetchedAt = System.currentTimeMillis()
        }
    }

    private fun buildIceServers(): List<PeerConnection.IceServer> {
        // Public STUN used when no TURN credentials are cached.
        val defaultServers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        )
        // Once credentials are cached, only their URLs are used. The default STUN server is not
        // added alongside them.
        val creds = turnCreds ?: return defaultServers
        return creds.urls.map { url ->
            val b = PeerConnection.IceServer.builder(url)
            // Username and password are attached only to turn: and turns: URLs. Other URLs in the
            // list, such as stun:, get none.
            if (url.startsWith("turn:") || url.startsWith("turns:")) {
                b.setUsername(creds.username).setPassword(creds.credential)
            }
            b.createIceServer()
        }
    }

    // ===== PeerConnection setup =====
    private fun ensurePeerConnection(peerId: Long, callId: String, video: Boolean) {
        // An existing connection is reused as it is, along with its ICE servers and tracks.
        if (pc != null) return
        val rtcCfg = PeerConnection.RTCConfiguration(buildIceServers()).apply {
            // Unified Plan matches the addTrack and onAddTrack calls used here.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        pc = factory.createPeerConnection(rtcCfg, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                // Local candidates trickle to the peer as they are gathered, tagged with this
                // call's id.
                ws.sendCallIce(peerId, callId, IceCandidatePayload(c.sdpMid, c.sdpMLineIndex, c.sdp))
            }

            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track() ?: return
                if (track.kind() == "video") {
                    // Only video tracks are published. An audio receiver changes no state here.
                    _remoteVideo.value = track as VideoTrack
                }
            }

            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(dc: DataChannel?) {}
            override fun onRenegotiationNeeded() {}

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                // A failed or disconnected connection ends the call locally with "network". No end
                // message is sent to the peer.
                if (newState == PeerConnection.PeerConnectionState.FAILED ||
                    newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    teardown("network")
                }
            }

            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
        })

        // local audio track
        addLocalAudio()
        // The camera is opened only for video calls.
        if (video) addLocalVideo()
    }

    private fun addLocalAudio() {
        if (localAudioInited) return
        val mc = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        }
        val audioSource = factory.createAudioSource(mc)
        val track = factory.createAudioTrack("audio-${UUID.randomUUID()}", audioSource)
        // Audio and video are added under the same stream id, "local-stream".
        pc?.addTrack(track, listOf("local-stream"))
        localAudioInited = true
    }

    private fun addLocalVideo() {
        if (localVideoInited) return
        val enumerator = Camera2Enumerator(ctx)
        // A front camera is preferred, then a back one, then any device. With no cameras the call
        // continues as voice only.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull { enumerator.isBackFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return
        usingFrontCamera = enumerator.isFrontFacing(name)
        val capturer = enumerator.createCapturer(name, null) ?: return
        videoCapturer = capturer
        surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
        val source = factory.createVideoSource(capturer.isScreencast)
        videoSource = source
        capturer.initialize(surfaceHelper, ctx, source.capturerObserver)
        // Capture runs at 640x480 and 24 frames per second.
        capturer.startCapture(640, 480, 24)
        val track = factory.createVideoTrack("video-${UUID.randomUUID()}", source)
        track.setEnabled(true)
        _localVideo.value = track
        pc?.addTrack(track, listOf("local-stream"))
        localVideoInited = true
    }

    private fun mediaConstraints(video: Boolean): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // Voice calls do not ask to receive video.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
        }
    }

    /**
     * Failures are ignored here, so a failed create or set leaves the call in its current state
     * until a hangup or a remote end.
     */
    open class SimpleSdp : SdpObserver {
        override fun onCreateSuccess(p0: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(p0: String?) {}
        override fun onSetFailure(p0: String?) {}
    }
}
