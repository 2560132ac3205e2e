// Stand-in for the messenger backend, used by the app's tests and local runs (state in memory).
package stubserver

import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The release that version/latest announces. Tests swap it to play newer or older builds. */
data class UpdateManifest(
    val version: String,
    val versionCode: Int?,
    val changelog: String,
    val sha256: String?,
)

/** A non-2xx reply: the code goes into the status line's reason and into `{"error":code}`. */
private class ApiError(val status: Int, val code: String) : Exception(code)

private fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)

/** Null for a missing key, JSON null, an object or an array; numbers come back as their text. */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.long(key: String): Long? = str(key)?.toLongOrNull()

private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

private fun now(): Long = System.currentTimeMillis()

private const val UPDATE_FILE = "messenger-update.apk"

class StubServer {
    private class User(
        val id: Long, val email: String, val salt: ByteArray, val hash: ByteArray,
        val displayName: String, val createdAt: Long,
    ) {
        var avatarId: Long? = null
    }

    private class Key(val base64: String, val updatedAt: Long)

    private class Chat(
        val id: Long, val title: String?, val isGroup: Boolean, val createdAt: Long, val members: MutableSet<Long>,
    )

    private class Attachment(
        val id: Long, val ownerId: Long, val kind: String, val mime: String, val bytes: ByteArray,
        val width: Int?, val height: Int?, val durationMs: Long?, val originalName: String?,
    )

    /** One ciphertext with its nonce, both Base64 as the client sent them. */
    private class Sealed(val ct: String, val nonce: String)

    /** [recipients] holds the per-member ciphertexts of a group message, keyed by user id. */
    private class Message(
        val id: Long, val chatId: Long, val senderId: Long, val body: String, val createdAt: Long,
        val attachmentId: Long?, val sealed: Sealed?, val recipients: Map<Long, Sealed>?,
        val attKeyCt: String?, val attKeyNonce: String?,
    ) {
        var deliveredAt: Long? = null
        var readAt: Long? = null
        val encrypted: Boolean get() = sealed != null || recipients != null
    }

    // Every field below is touched only while holding [lock]: the dispatcher and the WebSocket
    // readers run on several threads. Nothing is ever deleted, so each id is the collection size + 1.
    private val lock = Any()
    private val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Long>()
    private val keys = HashMap<Long, Key>()
    private val chats = LinkedHashMap<Long, Chat>()
    private val messages = ArrayList<Message>()
    private val attachments = HashMap<Long, Attachment>()
    private val sockets = HashMap<Long, MutableSet<WebSocket>>()
    private val reports = ArrayList<String>()
    private val random = SecureRandom()

    private val dir = File(System.getProperty("stub.dir") ?: "stubs/server")
    private val updateBytes = File(dir, "update/$UPDATE_FILE").readBytes()
    private val turnSecret = System.getProperty("stub.turn.secret") ?: "stub-turn-secret"
    private val turnUrls = (System.getProperty("stub.turn.urls") ?: "turn:127.0.0.1:3478?transport=udp,stun:127.0.0.1:3478")
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Starts as version.json describes it, with the SHA-256 of the update file served. */
    @Volatile
    var manifest: UpdateManifest = Json.parseToJsonElement(File(dir, "version.json").readText()).jsonObject.let {
        UpdateManifest(
            version = it.str("version") ?: error("version.json has no version"),
            versionCode = it.long("versionCode")?.toInt(),
            changelog = it.str("changelog").orEmpty(),
            sha256 = hex(MessageDigest.getInstance("SHA-256").digest(updateBytes)),
        )
    }

    val crashReports: List<String> get() = synchronized(lock) { reports.toList() }

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    // Built from the IP rather than server.url(), which may print the host as "localhost".
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    fun start(port: Int = 0) = server.start(InetAddress.getByName("127.0.0.1"), port)

    fun shutdown() {
        // Open sockets keep their connection threads waiting, so they are told to close first.
        synchronized(lock) { sockets.values.flatten() }.forEach { it.close(1001, null) }
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse = try {
        synchronized(lock) { route(request) }
    } catch (e: ApiError) {
        errorReply(e.status, e.code)
    } catch (e: Exception) {
        // Malformed JSON, a field of the wrong type and the like.
        errorReply(400, "bad_request")
    }

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: fail(400, "bad_request")
        val actual = listOf(req.method.orEmpty()) + url.pathSegments.filter { it.isNotEmpty() }
        fun on(pattern: String): List<Long>? = match(pattern, actual)

        on("POST auth/register")?.let { return register(json(req)) }
        on("POST auth/login")?.let { return login(json(req)) }
        on("GET version/latest")?.let { return latest() }
        on("GET update/$UPDATE_FILE")?.let {
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(updateBytes))
        }
        on("POST crash")?.let {
            val text = req.body.readUtf8()
            reports += text
            println("[stub] crash report #${reports.size}: ${text.lineSequence().first()}")
            return empty()
        }
        // Files are fetched by URL alone: the app's voice player streams them without a token.
        on("GET uploads/#")?.let { (id) ->
            val att = attachments[id] ?: fail(404, "not_found")
            return MockResponse().setHeader("Content-Type", att.mime).setBody(Buffer().write(att.bytes))
        }
        on("GET ws")?.let {
            // The socket's own callbacks never see the request URL, so the user is bound here.
            val userId = url.queryParameter("token")?.let { tokens[it] } ?: fail(401, "unauthorized")
            return MockResponse().withWebSocketUpgrade(SocketListener(userId))
        }

        val me = req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: fail(401, "unauthorized")
        on("GET auth/me")?.let { return ok { put("user", userJson(users.getValue(me))) } }
        on("POST auth/avatar")?.let { return setAvatar(me, json(req)) }
        on("GET users/search")?.let { return search(me, url.queryParameter("q").orEmpty()) }
        on("POST keys")?.let { return putKey(me, json(req)) }
        on("GET users/#/keys")?.let { (id) -> return ok(keyJson(id, keys[id] ?: fail(404, "no_key"))) }
        on("GET chats/#/keys")?.let { (id) ->
            val chat = member(me, id)
            return ok { putJsonArray("keys") { chat.members.forEach { uid -> keys[uid]?.let { add(keyJson(uid, it)) } } } }
        }
        on("GET chats")?.let { return listChats(me) }
        on("POST chats")?.let { return createDirect(me, json(req)) }
        on("POST chats/group")?.let { return createGroup(me, json(req)) }
        on("GET chats/#/members")?.let { (id) ->
            val chat = member(me, id)
            return ok { putJsonArray("members") { chat.members.forEach { add(userJson(users.getValue(it))) } } }
        }
        on("POST chats/#/members")?.let { (id) ->
            val chat = group(me, id)
            chat.members += json(req).long("user_id")?.takeIf { it in users } ?: fail(404, "user_not_found")
            return empty()
        }
        on("DELETE chats/#/members/#")?.let { (id, userId) ->
            group(me, id).members -= userId
            return empty()
        }
        on("GET chats/#/messages")?.let { (id) ->
            val chat = member(me, id)
            val before = url.queryParameter("before_id")?.toLongOrNull()
            val limit = url.queryParameter("limit")?.toIntOrNull()?.coerceAtLeast(1) ?: 50
            val page = messages.filter { it.chatId == chat.id && (before == null || it.id < before) }.takeLast(limit)
            return ok { putJsonArray("messages") { page.forEach { add(messageJson(it, me)) } } }
        }
        on("POST chats/#/messages")?.let { (id) ->
            val msg = send(me, id, json(req))
            return ok { put("message", messageJson(msg, me)) }
        }
        on("POST uploads")?.let { return upload(me, req) }
        on("GET turn")?.let { return turn(me) }
        fail(404, "not_found")
    }

    /**
     * Matches "METHOD a/#/b" against the method and path segments. Each # must be a Long; the
     * matched ids come back in order, or null when the request does not match.
     */
    private fun match(pattern: String, actual: List<String>): List<Long>? {
        val want = pattern.split(' ', '/')
        if (want.size != actual.size) return null
        return want.zip(actual).mapNotNull { (w, a) ->
            when {
                w == "#" -> a.toLongOrNull() ?: return null
                w == a -> null
                else -> return null
            }
        }
    }

    // --- auth and users ---

    private fun register(o: JsonObject): MockResponse {
        val email = o.str("email")?.trim().orEmpty()
        val password = o.str("password").orEmpty()
        val name = o.str("display_name")?.trim().orEmpty()
        if (email.isEmpty() || password.isBlank() || name.isEmpty()) fail(400, "missing_fields")
        if (password.length < 8) fail(400, "password_too_short")
        if (users.values.any { it.email.equals(email, ignoreCase = true) }) fail(409, "email_taken")
        val salt = ByteArray(16).also(random::nextBytes)
        val user = User(users.size + 1L, email, salt, hash(password, salt), name, now())
        users[user.id] = user
        return session(user)
    }

    private fun login(o: JsonObject): MockResponse {
        val user = users.values.firstOrNull { it.email.equals(o.str("email")?.trim(), ignoreCase = true) }
        if (user == null || !MessageDigest.isEqual(user.hash, hash(o.str("password").orEmpty(), user.salt))) {
            fail(401, "invalid_credentials")
        }
        return session(user)
    }

    /** Issues a fresh random token for the user; earlier tokens stay valid. */
    private fun session(user: User): MockResponse {
        val token = hex(ByteArray(24).also(random::nextBytes))
        tokens[token] = user.id
        return ok { put("user", userJson(user)); put("token", token) }
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun setAvatar(me: Long, o: JsonObject): MockResponse {
        val att = attachments[o.long("attachment_id") ?: fail(400, "missing_fields")] ?: fail(404, "not_found")
        if (att.ownerId != me) fail(403, "forbidden")
        val user = users.getValue(me)
        user.avatarId = att.id
        return ok { put("user", userJson(user)) }
    }

    private fun search(me: Long, query: String): MockResponse {
        val q = query.trim()
        // A blank query lists nobody rather than everyone.
        val found = if (q.isEmpty()) emptyList() else users.values.filter {
            it.id != me && (it.email.contains(q, ignoreCase = true) || it.displayName.contains(q, ignoreCase = true))
        }
        return ok { putJsonArray("users") { found.forEach { add(userJson(it)) } } }
    }

    private fun putKey(me: Long, o: JsonObject): MockResponse {
        val key = o.str("identity_x25519")
            ?.takeIf { it.isNotBlank() && runCatching { Base64.getDecoder().decode(it) }.isSuccess }
            ?: fail(400, "bad_key")
        keys[me] = Key(key, now())
        return empty()
    }

    private fun turn(me: Long): MockResponse {
        val ttl = 86_400L
        // TURN REST credentials: the username carries the expiry in Unix seconds.
        val username = "${now() / 1000 + ttl}:$me"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret.toByteArray(), "HmacSHA1")) }
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        return ok {
            put("ttl", ttl)
            put("username", username)
            put("credential", credential)
            putJsonArray("urls") { turnUrls.forEach { add(it) } }
        }
    }

    private fun latest(): MockResponse {
        val m = manifest
        return ok {
            put("version", m.version)
            m.versionCode?.let { put("versionCode", it) }
            put("url", baseUrl + "update/$UPDATE_FILE")
            put("changelog", m.changelog)
            m.sha256?.let { put("sha256", it) }
        }
    }

    // --- chats ---

    /** The chat, when the caller belongs to it; an unknown chat is refused the same way. */
    private fun member(me: Long, chatId: Long): Chat =
        chats[chatId]?.takeIf { me in it.members } ?: fail(403, "forbidden")

    /** Membership changes apply to groups only, so a DM always keeps its pair. */
    private fun group(me: Long, chatId: Long): Chat =
        member(me, chatId).also { if (!it.isGroup) fail(400, "not_group") }

    private fun listChats(me: Long): MockResponse {
        val mine = chats.values.filter { me in it.members }
        val last = mine.associate { c -> c.id to messages.lastOrNull { it.chatId == c.id } }
        val sorted = mine.sortedWith(
            compareByDescending<Chat> { last[it.id]?.createdAt ?: it.createdAt }.thenByDescending { it.id },
        )
        return ok { putJsonArray("chats") { sorted.forEach { add(chatJson(it, me, last[it.id])) } } }
    }

    private fun createDirect(me: Long, o: JsonObject): MockResponse {
        val other = o.long("with_user_id") ?: fail(400, "missing_fields")
        if (other == me) fail(400, "bad_request")
        if (other !in users) fail(404, "user_not_found")
        val pair = setOf(me, other)
        val chat = chats.values.firstOrNull { !it.isGroup && it.members == pair }
            ?: Chat(chats.size + 1L, null, false, now(), LinkedHashSet(pair)).also { chats[it.id] = it }
        return ok { put("chat_id", chat.id) }
    }

    private fun createGroup(me: Long, o: JsonObject): MockResponse {
        val title = o.str("title")?.trim().orEmpty().ifEmpty { fail(400, "missing_fields") }
        val ids = (o["member_ids"] as? JsonArray ?: fail(400, "missing_fields")).map { it.jsonPrimitive.long }
        if (ids.any { it !in users }) fail(404, "user_not_found")
        val chat = Chat(chats.size + 1L, title, true, now(), linkedSetOf(me).apply { addAll(ids) })
        chats[chat.id] = chat
        return ok { put("chat_id", chat.id) }
    }

    // --- messages ---

    /** Stores a message from the REST or WebSocket send and pushes it to every member's sockets. */
    private fun send(me: Long, chatId: Long, o: JsonObject): Message {
        val chat = member(me, chatId)
        val attachmentId = o.long("attachment_id")?.also { if (it !in attachments) fail(404, "attachment_not_found") }
        val ct = o.str("ciphertext")
        val nonce = o.str("nonce")
        // Entries for non-members are dropped; a member left out simply gets no ciphertext.
        val recipients = (o["recipients"] as? JsonObject)?.entries?.mapNotNull { (uid, payload) ->
            val p = payload.jsonObject
            val sealed = Sealed(p.str("ct") ?: fail(400, "bad_request"), p.str("nonce") ?: fail(400, "bad_request"))
            uid.toLongOrNull()?.takeIf { it in chat.members }?.let { it to sealed }
        }?.toMap()
        val sealed = if (ct != null && nonce != null) Sealed(ct, nonce) else null
        val encrypted = sealed != null || recipients != null
        val body = if (encrypted) "" else o.str("body").orEmpty()
        if (!encrypted && body.isBlank() && attachmentId == null) fail(400, "empty_message")
        val msg = Message(
            messages.size + 1L, chat.id, me, body, now(), attachmentId, sealed, recipients,
            o.str("att_key_ct"), o.str("att_key_nonce"),
        )
        messages += msg
        chat.members.forEach { uid -> sendTo(uid) { put("type", "message"); put("message", messageJson(msg, uid)) } }
        return msg
    }

    /** The recipient's first ack sets delivered_at and tells the sender. */
    private fun ack(me: Long, messageId: Long) {
        val msg = messages.getOrNull((messageId - 1).toInt()) ?: return
        if (msg.senderId == me || me !in chats.getValue(msg.chatId).members || msg.deliveredAt != null) return
        msg.deliveredAt = now()
        sendTo(msg.senderId, receiptJson(msg, type = "receipt"))
    }

    /** Marks others' unread messages up to the id as read and sends each sender its batch. */
    private fun read(me: Long, chatId: Long, upTo: Long) {
        val chat = member(me, chatId)
        val at = now()
        val changed = messages.filter { it.chatId == chat.id && it.senderId != me && it.id <= upTo && it.readAt == null }
        changed.forEach {
            it.readAt = at
            if (it.deliveredAt == null) it.deliveredAt = at
        }
        changed.groupBy { it.senderId }.forEach { (sender, batch) ->
            sendTo(sender) { put("type", "receipts"); putJsonArray("items") { batch.forEach { add(receiptJson(it)) } } }
        }
    }

    private fun upload(me: Long, req: RecordedRequest): MockResponse {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: fail(400, "bad_request")
        var bytes: ByteArray? = null
        var mime = "application/octet-stream"
        var fileName: String? = null
        var durationMs: Long? = null
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                fun param(name: String) = Regex("\\b$name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                when (param("name")) {
                    "file" -> {
                        bytes = part.body.readByteArray()
                        part.headers["Content-Type"]?.let { mime = it }
                        fileName = param("filename")
                    }
                    "duration_ms" -> durationMs = part.body.readUtf8().trim().toLongOrNull()
                }
            }
        }
        val data = bytes ?: fail(400, "missing_fields")
        val kind = when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("audio/") -> "voice"
            else -> "file"
        }
        // Encrypted blobs and non-images decode to null and so get no size.
        val image = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull()
        val att = Attachment(
            attachments.size + 1L, me, kind, mime, data, image?.width, image?.height, durationMs, fileName,
        )
        attachments[att.id] = att
        return ok { put("attachment", attachmentJson(att)) }
    }

    // --- WebSocket ---

    /** One connection of [userId]; frames are handled under the same lock as HTTP requests. */
    private inner class SocketListener(private val userId: Long) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            // Registered and greeted together, so no pushed message can overtake "ready".
            sockets.getOrPut(userId) { LinkedHashSet() } += webSocket
            webSocket.send(buildJsonObject { put("type", "ready") }.toString())
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            // A bad frame, or one the user may not send (say, to a foreign chat), is dropped.
            runCatching { onFrame(userId, text) }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket)
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) = synchronized(lock) {
            sockets[userId]?.remove(webSocket)
            Unit
        }
    }

    private fun onFrame(me: Long, text: String) {
        val o = Json.parseToJsonElement(text).jsonObject
        when (o.str("type")) {
            "send_message" -> send(me, o.long("chat_id") ?: return, o)
            "ack" -> ack(me, o.long("message_id") ?: return)
            "read" -> read(me, o.long("chat_id") ?: return, o.long("up_to_message_id") ?: return)
            "typing" -> {
                val chat = member(me, o.long("chat_id") ?: return)
                (chat.members - me).forEach { sendTo(it) { put("type", "typing"); put("chat_id", chat.id); put("user_id", me) } }
            }
            // Call signals pass through unchanged, stamped with the sender (which overrides any claim).
            "call_offer", "call_answer", "call_ice", "call_end" ->
                sendTo(o.long("to_user_id") ?: return, JsonObject(o + ("from_user_id" to JsonPrimitive(me))))
        }
    }

    private fun sendTo(userId: Long, frame: JsonObject) {
        val text = frame.toString()
        sockets[userId]?.forEach { it.send(text) }
    }

    private fun sendTo(userId: Long, build: JsonObjectBuilder.() -> Unit) = sendTo(userId, buildJsonObject(build))

    // --- JSON shapes ---

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id)
        put("email", u.email)
        put("display_name", u.displayName)
        u.avatarId?.let { put("avatar_attachment_id", it) }
        put("created_at", u.createdAt)
    }

    private fun keyJson(userId: Long, k: Key) = buildJsonObject {
        put("user_id", userId)
        put("identity_x25519", k.base64)
        put("updated_at", k.updatedAt)
    }

    private fun chatJson(c: Chat, me: Long, last: Message?) = buildJsonObject {
        put("id", c.id)
        c.title?.let { put("title", it) }
        put("is_group", if (c.isGroup) 1 else 0)
        put("created_at", c.createdAt)
        if (last != null) {
            put("last_message", last.body)
            put("last_message_at", last.createdAt)
            put("last_is_encrypted", if (last.encrypted) 1 else 0)
            last.attachmentId?.let { put("last_attachment_kind", attachments.getValue(it).kind) }
        }
        if (!c.isGroup) {
            c.members.firstOrNull { it != me }?.let { users.getValue(it) }?.let { peer ->
                put("peer_user_id", peer.id)
                put("peer_display_name", peer.displayName)
                peer.avatarId?.let { put("peer_avatar_attachment_id", it) }
            }
        }
    }

    /** The message as [viewer] sees it: a group message shows only the viewer's own ciphertext. */
    private fun messageJson(m: Message, viewer: Long) = buildJsonObject {
        put("id", m.id)
        put("chat_id", m.chatId)
        put("sender_id", m.senderId)
        put("body", m.body)
        put("created_at", m.createdAt)
        m.attachmentId?.let { put("attachment", attachmentJson(attachments.getValue(it))) }
        val sealed = if (m.recipients != null) m.recipients[viewer] else m.sealed
        sealed?.let { put("ciphertext", it.ct); put("nonce", it.nonce) }
        put("is_encrypted", if (m.encrypted) 1 else 0)
        m.deliveredAt?.let { put("delivered_at", it) }
        m.readAt?.let { put("read_at", it) }
        m.attKeyCt?.let { put("att_key_ct", it) }
        m.attKeyNonce?.let { put("att_key_nonce", it) }
    }

    private fun attachmentJson(a: Attachment) = buildJsonObject {
        put("id", a.id)
        put("kind", a.kind)
        put("mime", a.mime)
        put("size", a.bytes.size.toLong())
        a.width?.let { put("width", it) }
        a.height?.let { put("height", it) }
        a.durationMs?.let { put("duration_ms", it) }
        a.originalName?.let { put("original_name", it) }
    }

    private fun receiptJson(m: Message, type: String? = null) = buildJsonObject {
        type?.let { put("type", it) }
        put("message_id", m.id)
        m.deliveredAt?.let { put("delivered_at", it) }
        m.readAt?.let { put("read_at", it) }
    }

    // --- replies ---

    private fun json(req: RecordedRequest): JsonObject = Json.parseToJsonElement(req.body.readUtf8()).jsonObject

    private fun ok(body: JsonElement): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun ok(build: JsonObjectBuilder.() -> Unit): MockResponse = ok(buildJsonObject(build))

    private fun empty(): MockResponse = ok(JsonObject(emptyMap()))

    private fun errorReply(status: Int, code: String): MockResponse =
        MockResponse().setStatus("HTTP/1.1 $status $code")
            .setHeader("Content-Type", "application/json")
            .setBody(buildJsonObject { put("error", code) }.toString())
}

/** Runs the stub on -Dstub.port (8080 by default), prints its base URL and serves until killed. */
fun main() {
    val server = StubServer()
    server.start(System.getProperty("stub.port")?.toIntOrNull() ?: 8080)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println(server.baseUrl)
    Thread.currentThread().join()
}
