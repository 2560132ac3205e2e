/*
 * Gives the call screen the manager's call state, both video tracks and its EGL context, and
 * passes each user action straight to the injected call manager with no logic of its own.
 */
package com.solravia.messenger.ui.screen.call

import androidx.lifecycle.ViewModel

import com.solravia.messenger.call.CallManager
import com.solravia.messenger.call.CallState

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

import org.webrtc.EglBase
import org.webrtc.VideoTrack

class CallViewModel @Inject constructor(
    private val callManager: CallManager,
) : ViewModel() {
    /**
     * These hold the same flow objects as the manager, so collectors see its updates directly.
     */
    val state: StateFlow<CallState> = callManager.state
    val localVideo: StateFlow<VideoTrack?> = callManager.localVideo
    val remoteVideo: StateFlow<VideoTrack?> = callManager.remoteVideo
    /**
     * Read once when the view model is built, so a later change to the manager's field is not seen
     * here.
     */
    val eglBase: EglBase = callManager.eglBase

    fun accept() {
        callManager.acceptIncoming()
    }

    fun decline() {
        callManager.declineIncoming()
    }

    fun hangup() {
        callManager.hangup()
    }

    fun toggleMute() {
        callManager.toggleMute()
    }

    fun toggleSpeaker() {
        callManager.toggleSpeaker()
    }

    fun switchCamera() {
        callManager.switchCamera()
    }
}
