/*
 * Holds a WebRTC ICE candidate's media id, m-line index and candidate text.
 */
package com.solravia.messenger.data.remote

data class IceCandidatePayload(
    val sdpMid: String,
    val sdpMLineIndex: Int,
    val candidate: String,
)
