package com.solravia.messenger.call

/** Call lifecycle states. */
sealed interface CallState {
    data object Idle : CallState

    /** Incoming call waiting for the user to accept or decline. */
    data class Incoming(val peerId: Long, val callId: String, val offerSdp: String, val video: Boolean = false) : CallState

    /** Outgoing call waiting for the peer to answer. */
    data class Outgoing(val peerId: Long, val callId: String, val video: Boolean = false) : CallState

    /**
     * Toggling mute or speaker yields a copied Active with the same callId and startedAt.
     */
    data class Active(
        val peerId: Long,
        val callId: String,
        val startedAt: Long,
        val muted: Boolean,
        val speaker: Boolean,
        val video: Boolean = false,
    ) : CallState

    /**
     * Ended keeps only a reason, with no peer or call id.
     */
    data class Ended(val reason: String) : CallState
}
