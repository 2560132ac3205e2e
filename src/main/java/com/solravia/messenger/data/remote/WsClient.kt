/*
 * Keeps one OkHttp WebSocket open to the configured server URL with the stored token, turns
 * incoming JSON frames into WsEvent values on a shared flow, and exposes the connection status as
 * a state flow. connect() sets the reconnect flag and opens a socket. Listener callbacks then move
 * the state, and after a close or failure a backoff coroutine reopens the socket until
 * disconnect() clears the flag. Callbacks from a socket that has been replaced are ignored by
 * comparing them with the current socket field. Each send method builds its JSON text by hand,
 * quotes strings through the Json serializer, and returns false when no socket is set.
 */
package com.solravia.messenger.data.remote

import com.solravia.messenger.BuildConfig
import com.solravia.messenger.data.crypto.EncryptedPayload
import com.solravia.messenger.data.local.TokenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

@Singleton
class WsClient @Inject constructor(
    private val client: OkHttpClient,
    private val tokenStore: TokenStore,
    private val json: Json
) {
    /**
     * The current socket, compared by identity in stale(); null makes every send method return
     * false. It is written by openSocket, by the close and failure callbacks and by disconnect().
     */
    private var socket: WebSocket? = null
    /**
     * True from connect() until disconnect(). It is volatile so the callbacks and the reconnect
     * loop on other threads see disconnect()'s write.
     */
    @Volatile
    private var shouldReconnect = false
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and every later
     * emission.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The one reconnect loop in flight; reconnectWithBackoff cancels it before starting another.
     */
    private var reconnectJob: Job? = null
    /**
     * The next wait before a reconnect attempt; the loop doubles it and onOpen resets it.
     */
    @Volatile
    private var reconnectDelayMs = 1_000L

    /**
     * There is no replay, so events emitted while nothing collects are lost. emit suspends only
     * after 64 events are buffered for slow collectors.
     */
    private val _events = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<WsEvent> = _events.asSharedFlow()

    private val _state = MutableStateFlow<WsConnectionState>(WsConnectionState.Disconnected)
    val state: StateFlow<WsConnectionState> = _state.asStateFlow()

    /**
     * Acts only from Disconnected, so calls while Connecting or Connected do nothing.
     */
    fun connect() {
        if (_state.value == WsConnectionState.Disconnected) {
            // With no token it returns before setting the flag, so no reconnect loop follows.
            val token = tokenStore.token ?: return
            shouldReconnect = true
            openSocket(token)
        }
    }

    @Synchronized
    private fun openSocket(token: String) {
        // Setting Connecting first makes a second connect() during the handshake a no-op.
        _state.value = WsConnectionState.Connecting
        val req = Request.Builder()
            .url("${BuildConfig.WS_URL}?token=$token")
            .build()
        // openSocket and stale() share this object's lock, so a callback that fires before this
        // assignment finishes waits in stale() until the new socket is stored.
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (stale(webSocket)) return
                _state.value = WsConnectionState.Connected
                // The next outage starts again from a 1s wait.
                reconnectDelayMs = 1_000L
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Any parse, cast or decode error is swallowed, so a malformed frame is dropped
                // without an event.
                runCatching {
                    val root = asObj(json.parseToJsonElement(text))
                    // A missing or unknown type falls through to else and is ignored.
                    when (string(root, "type")) {
                        "message" -> {
                            // Decoding runs on the callback thread, and only the emission is
                            // launched. A frame without "message" is dropped.
                            val m = json.decodeFromJsonElement(
                                MessageDto.serializer(),
                                root["message"] ?: return@runCatching
                            )
                            // emit suspends, so it runs in a coroutine. Separate launches on
                            // Dispatchers.IO can run in parallel, so events from back-to-back
                            // frames may reach collectors out of order.
                            scope.launch { _events.emit(WsEvent.Message(m)) }
                        }
                        "receipt" -> scope.launch {
                            // A missing message_id becomes 0. Timestamps become null when they are
                            // absent, null or not numeric, so "read_at":"1700" gives 1700 and
                            // "read_at":null gives null.
                            val item = ReceiptDto(
                                message_id = long(root, "message_id"),
                                delivered_at = (root["delivered_at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull(),
                                read_at = (root["read_at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                            )
                            _events.emit(WsEvent.Receipts(listOf(item)))
                        }
                        "receipts" -> {
                            // A missing or non-array items field drops the frame.
                            val items = root["items"] as? JsonArray ?: return@runCatching
                            val receipts = items.map {
                                // A non-object item throws, and runCatching then drops the whole
                                // batch.
                                val o = it as JsonObject
                                ReceiptDto(
                                    message_id = long(o, "message_id"),
                                    delivered_at = (o["delivered_at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull(),
                                    read_at = (o["read_at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                                )
                            }
                            scope.launch { _events.emit(WsEvent.Receipts(receipts)) }
                        }
                        "typing" -> scope.launch {
                            _events.emit(
                                WsEvent.Typing(
                                    chatId = long(root, "chat_id"),
                                    userId = long(root, "user_id")
                                )
                            )
                        }
                        "call_offer" -> scope.launch {
                            // A missing sender becomes 0. call_id and the nested sdp.sdp string
                            // are required, or no event is emitted.
                            val fromUserId = long(root, "from_user_id")
                            val callId = string(root, "call_id") ?: return@launch
                            val sdp = nested(root, "sdp")?.let { string(it, "sdp") } ?: return@launch
                            val videoRaw = root["video"] as? JsonPrimitive
                            // Video is true for JSON true or the string "true". Absence or any
                            // other value gives false.
                            val video = videoRaw?.contentOrNull == "true" || videoRaw?.booleanOrNull == true
                            _events.emit(WsEvent.CallOffer(fromUserId, callId, sdp, video))
                        }
                        "call_answer" -> scope.launch {
                            val fromUserId = long(root, "from_user_id")
                            val callId = string(root, "call_id") ?: return@launch
                            val sdp = nested(root, "sdp")?.let { string(it, "sdp") } ?: return@launch
                            _events.emit(WsEvent.CallAnswer(fromUserId, callId, sdp))
                        }
                        "call_ice" -> nested(root, "ice")?.let { ice ->
                            scope.launch {
                                // Only runs when an ice object is present. A missing sdpMid or
                                // candidate becomes "", and a missing or non-numeric sdpMLineIndex
                                // becomes 0.
                                _events.emit(
                                    WsEvent.CallIce(
                                        fromUserId = long(root, "from_user_id"),
                                        callId = string(root, "call_id") ?: return@launch,
                                        ice = IceCandidatePayload(
                                            sdpMid = string(ice, "sdpMid").orEmpty(),
                                            sdpMLineIndex = (ice["sdpMLineIndex"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
                                            candidate = string(ice, "candidate").orEmpty()
                                        )
                                    )
                                )
                            }
                        }
                        "call_end" -> scope.launch {
                            // reason stays null when absent, but a missing call_id returns before
                            // the emit.
                            _events.emit(
                                WsEvent.CallEnd(
                                    fromUserId = long(root, "from_user_id"),
                                    callId = string(root, "call_id") ?: return@launch,
                                    reason = string(root, "reason")
                                )
                            )
                        }
                        "ready" -> scope.launch { _events.emit(WsEvent.Ready) }
                        else -> Unit
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close with the same code completes the close handshake,
                // which leads to onClosed.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A socket that disconnect() already nulled counts as stale, so its onClosed
                // neither changes state nor reconnects.
                if (stale(webSocket)) return
                _state.value = WsConnectionState.Disconnected
                socket = null
                if (shouldReconnect) reconnectWithBackoff()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (stale(webSocket)) return
                _state.value = WsConnectionState.Disconnected
                socket = null
                // The error message falls back to a fixed text when the throwable has none.
                scope.launch { _events.emit(WsEvent.Failure(t.message ?: "ws failure")) }
                if (shouldReconnect) reconnectWithBackoff()
            }
        })
    }

    /** True for a callback of a socket that disconnect() or a newer socket has replaced. */
    @Synchronized
    private fun stale(webSocket: WebSocket): Boolean = webSocket !== socket

    /**
     * Waits 1s, 2s, 4s, 8s, 16s, then 30s per attempt, with each delay capped at 30_000. The
     * delay grows across failed attempts and starts over once a socket opens. After each attempt
     * it allows 2s for the outcome. Each failure replaces the loop still running, so loops never
     * overlap.
     */
    @Synchronized
    private fun reconnectWithBackoff() {
        // Each new loop starts from the current reconnectDelayMs and does not reset it to 1s.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            while (shouldReconnect && _state.value == WsConnectionState.Disconnected) {
                delay(reconnectDelayMs)
                // disconnect() or connect() during the wait ends this loop.
                if (!shouldReconnect || _state.value != WsConnectionState.Disconnected) return@launch
                // The delay is doubled before the attempt. For example, after a 1000 ms wait the
                // value becomes 2000, which a later loop uses if this attempt fails.
                reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(30_000L)
                // If the token has been cleared, the loop stops for good without trying again.
                tokenStore.token?.let { openSocket(it) } ?: return@launch
                delay(2_000L)
                // Connecting also ends this loop. If that attempt fails later, onFailure or
                // onClosed starts a new loop.
                if (_state.value != WsConnectionState.Disconnected || !shouldReconnect) return@launch
            }
        }
    }

    /**
     * Encoding the body as a JsonPrimitive escapes quotes, backslashes and control characters.
     * attachment_id is appended only when it is not null.
     */
    fun send(chatId: Long, body: String, attachmentId: Long? = null): Boolean {
        val s = socket ?: return false
        val bodyJson = json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(body))
        val att = attachmentId?.let { ",\"attachment_id\":$it" } ?: ""
        val payload = """{"type":"send_message","chat_id":$chatId,"body":$bodyJson$att}"""
        // OkHttp's send returns false when the socket is closing or closed, or when the outgoing
        // queue is full.
        return s.send(payload)
    }

    /**
     * The payload holds only numbers, so no escaping is needed; the same holds for sendTyping and
     * sendRead.
     */
    fun sendAck(messageId: Long): Boolean {
        val s = socket ?: return false
        return s.send("""{"type":"ack","message_id":$messageId}""")
    }

    fun sendTyping(chatId: Long): Boolean {
        val s = socket ?: return false
        return s.send("""{"type":"typing","chat_id":$chatId}""")
    }

    fun sendRead(chatId: Long, upToMessageId: Long): Boolean {
        val s = socket ?: return false
        return s.send("""{"type":"read","chat_id":$chatId,"up_to_message_id":$upToMessageId}""")
    }

    /** Sends an encrypted message as ciphertext and nonce. */
    fun sendEncrypted(chatId: Long, enc: EncryptedPayload, attachmentId: Long? = null): Boolean {
        // Both base64 fields are quoted through the serializer, and the payload carries no
        // plaintext body field.
        val s = socket ?: return false
        val ct = json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(enc.ciphertextBase64))
        val nonce = json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(enc.nonceBase64))
        val att = attachmentId?.let { ",\"attachment_id\":$it" } ?: ""
        return s.send("""{"type":"send_message","chat_id":$chatId,"ciphertext":$ct,"nonce":$nonce$att}""")
    }

    /** Sends an attachment with its encrypted key and an optional encrypted body. */
    fun sendEncryptedAttachment(
        chatId: Long,
        bodyEnc: EncryptedPayload?,
        attachmentId: Long,
        attKeyCt: String,
        attKeyNonce: String
    ): Boolean {
        val s = socket ?: return false
        // The attachment id and its key ciphertext and nonce are always sent, while the body
        // ciphertext and nonce are added only when bodyEnc is given.
        val sb = StringBuilder("""{"type":"send_message","chat_id":$chatId,"attachment_id":$attachmentId,"att_key_ct":${json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(attKeyCt))},"att_key_nonce":${json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(attKeyNonce))}""")
        if (bodyEnc != null) {
            sb.append(",\"ciphertext\":").append(json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(bodyEnc.ciphertextBase64)))
            sb.append(",\"nonce\":").append(json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(bodyEnc.nonceBase64)))
        }
        sb.append('}')
        return s.send(sb.toString())
    }

    fun sendGroupEncrypted(chatId: Long, perRecipient: Map<Long, EncryptedPayload>, attachmentId: Long? = null): Boolean {
        val s = socket ?: return false
        // Each user id becomes a quoted object key. For example, {5 to p} gives
        // "5":{"ct":"…","nonce":"…"}, and an empty map gives "recipients":{}.
        val mapJson = perRecipient.entries.joinToString(",") { (uid, p) ->
            """"$uid":{"ct":${json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(p.ciphertextBase64))},"nonce":${json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(p.nonceBase64))}}"""
        }
        val att = attachmentId?.let { ",\"attachment_id\":$it" } ?: ""
        return s.send("""{"type":"send_message","chat_id":$chatId,"recipients":{$mapJson}$att}""")
    }

    /**
     * The flag is cleared first so the callbacks and any running loop stop reconnecting, and the
     * socket is nulled so its late callbacks count as stale.
     */
    fun disconnect() {
        shouldReconnect = false
        socket?.close(1000, "client disconnect")
        socket = null
        _state.value = WsConnectionState.Disconnected
    }

    /**
     * Returns null for a missing key, JSON null, or a non-primitive value.
     */
    private fun string(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Accepts a number or a numeric string, so 12 and "12" both give 12. Anything else gives 0.
     */
    private fun long(obj: JsonObject, key: String): Long =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L

    private fun nested(obj: JsonObject, key: String): JsonObject? = obj[key] as? JsonObject

    /**
     * jsonObject throws for a non-object root, and onMessage's runCatching catches it.
     */
    private fun asObj(element: JsonElement): JsonObject = element.jsonObject

    /**
     * The SDP is wrapped as {"sdp":"…"}, the same shape the receiving side reads through
     * nested(root, "sdp").
     */
    fun sendCallOffer(toUserId: Long, callId: String, sdp: String, video: Boolean = false): Boolean =
        sendCallSignal("call_offer", toUserId, callId, sdpJson = sdpObject(sdp), video = video)

    fun sendCallAnswer(toUserId: Long, callId: String, sdp: String): Boolean =
        sendCallSignal("call_answer", toUserId, callId, sdpJson = sdpObject(sdp))

    fun sendCallIce(toUserId: Long, callId: String, ice: IceCandidatePayload): Boolean {
        // Uses the same keys that onMessage reads for call_ice, so both sides agree on the format.
        val iceJson = buildString {
            append("{\"sdpMid\":")
            append(json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(ice.sdpMid)))
            append(",\"sdpMLineIndex\":")
            append(ice.sdpMLineIndex)
            append(",\"candidate\":")
            append(json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(ice.candidate)))
            append("}")
        }
        return sendCallSignal("call_ice", toUserId, callId, iceJson = iceJson)
    }

    fun sendCallEnd(toUserId: Long, callId: String, reason: String?): Boolean =
        sendCallSignal("call_end", toUserId, callId, reason = reason)

    private fun sdpObject(sdp: String): String =
        "{\"sdp\":${json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(sdp))}}"

    /**
     * For example, sendCallEnd(7, "c1", null) sends
     * {"type":"call_end","to_user_id":7,"call_id":"c1"}.
     */
    private fun sendCallSignal(
        type: String,
        toUserId: Long,
        callId: String,
        sdpJson: String? = null,
        iceJson: String? = null,
        reason: String? = null,
        video: Boolean = false
    ): Boolean {
        val s = socket ?: return false
        val call = buildString {
            // type is written without escaping; it only receives the fixed literals from the
            // public call methods.
            append("{\"type\":\"").append(type).append("\",")
            append("\"to_user_id\":").append(toUserId).append(",")
            append("\"call_id\":").append(json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(callId)))
            // sdpJson and iceJson are pasted in as ready-made JSON objects, not quoted strings.
            if (sdpJson != null) append(",\"sdp\":").append(sdpJson)
            if (iceJson != null) append(",\"ice\":").append(iceJson)
            if (reason != null) append(",\"reason\":").append(json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(reason)))
            // video appears only when true, so a receiver reading its absence gets false.
            if (video) append(",\"video\":true")
            append("}")
        }
        return s.send(call)
    }
}
