/*
 * Closed set of event variants covering readiness, typing, messages, receipts, failures and call
 * signaling; being sealed, a when over WsEvent can cover every case without an else branch.
 */
package com.solravia.messenger.data.remote

sealed interface WsEvent {
    /**
     * Ready is a single data-less object, so every Ready is equal.
     */
    data object Ready : WsEvent
    data class Typing(val chatId: Long, val userId: Long) : WsEvent
    data class Message(val message: MessageDto) : WsEvent
    data class Receipts(val items: List<ReceiptDto>) : WsEvent
    data class Failure(val reason: String) : WsEvent

    data class CallOffer(
        val fromUserId: Long,
        val callId: String,
        val sdp: String,
        val video: Boolean
    ) : WsEvent

    data class CallAnswer(
        val fromUserId: Long,
        val callId: String,
        val sdp: String
    ) : WsEvent

    data class CallIce(
        val fromUserId: Long,
        val callId: String,
        val ice: IceCandidatePayload
    ) : WsEvent

    /**
     * reason is nullable, so an end event may carry no reason.
     */
    data class CallEnd(
        val fromUserId: Long,
        val callId: String,
        val reason: String?
    ) : WsEvent
}
