package com.solravia.messenger

import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.interfaces.Box
import com.solravia.messenger.data.local.TokenStore
import java.net.Socket
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The stub backend of the tests: started once on the port the build reserved, unless one runs there. */
object Backend {
    val port = System.getProperty("stub.port", "8080").toInt()
    val url = "http://127.0.0.1:$port/"
    val server: StubServer? =
        if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) null
        else StubServer().apply { start(port) }
    val http = OkHttpClient()
    val sodium = LazySodiumAndroid(SodiumAndroid())

    fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        val req = Request.Builder().url(url + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        http.newCall(req).execute().use { res ->
            val text = res.body!!.string()
            check(res.isSuccessful) { "$method $path -> ${res.code} ${res.message} $text" }
            return Json.parseToJsonElement(text).jsonObject
        }
    }
}

/** A user of the stub played by the test: REST calls, its own key pair and a WebSocket. */
class Peer(val name: String, publishKey: Boolean = true) {
    val email = "${name.lowercase()}-${UUID.randomUUID()}@test.example"
    val password = "password-$name"
    val token: String
    val id: Long
    val keys = Backend.sodium.cryptoBoxKeypair()
    val frames = LinkedBlockingQueue<JsonObject>()
    private var socket: WebSocket? = null

    init {
        val res = Backend.call("POST", "auth/register",
            """{"email":"$email","password":"$password","display_name":"$name"}""")
        token = res["token"]!!.jsonPrimitive.content
        id = res["user"]!!.jsonObject["id"]!!.jsonPrimitive.long
        if (publishKey) call("POST", "keys", """{"identity_x25519":"${b64(keys.publicKey.asBytes)}"}""")
    }

    fun call(method: String, path: String, body: String? = null) = Backend.call(method, path, body, token)

    /** This peer's DM with [other] (made once per pair); the chat id. */
    fun startDm(other: Peer) = call("POST", "chats", """{"with_user_id":${other.id}}""")["chat_id"]!!.jsonPrimitive.long

    fun startGroup(title: String, vararg members: Peer) = call("POST", "chats/group",
        """{"title":"$title","member_ids":[${members.joinToString(",") { it.id.toString() }}]}""")["chat_id"]!!.jsonPrimitive.long

    /** The bytes the stub stores for upload [id]. */
    fun download(id: Long): ByteArray =
        Backend.http.newCall(Request.Builder().url("${Backend.url}uploads/$id").build()).execute().use { it.body!!.bytes() }

    /** Uploads a file as the app does (multipart part "file"); returns the attachment id. */
    fun upload(bytes: ByteArray, mime: String, name: String): Long {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType())).build()
        val req = Request.Builder().url("${Backend.url}uploads").post(body).header("Authorization", "Bearer $token").build()
        Backend.http.newCall(req).execute().use { res ->
            return Json.parseToJsonElement(res.body!!.string()).jsonObject["attachment"]!!.jsonObject["id"]!!.jsonPrimitive.long
        }
    }

    fun connect(): Peer = apply {
        socket = Backend.http.newWebSocket(Request.Builder().url("${Backend.url}ws?token=$token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames.add(Json.parseToJsonElement(text).jsonObject)
                }
            })
        next("ready")
    }

    fun send(frame: String) = check(socket!!.send(frame))

    /** The next frame of [type], skipping others; fails after [seconds]. The app runs meanwhile. */
    fun next(type: String, seconds: Long = 15): JsonObject {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            val f = frames.poll()
            if (f == null) pump() else if (f["type"]!!.jsonPrimitive.content == type) return f
        }
        error("$name: no '$type' frame")
    }

    /** The app user's public key as the stub holds it, waiting until it is published. */
    fun keyOf(userId: Long): ByteArray {
        repeat(100) {
            runCatching { call("GET", "users/$userId/keys") }.getOrNull()?.let {
                return Base64.decode(it["identity_x25519"]!!.jsonPrimitive.content, Base64.NO_WRAP)
            }
            repeat(10) { pump() }
        }
        error("user $userId published no key")
    }

    /** crypto_box with this peer's secret key: (ciphertext, nonce) in Base64. */
    fun seal(peerPub: ByteArray, text: String): Pair<String, String> {
        val nonce = Backend.sodium.nonce(Box.NONCEBYTES)
        val msg = text.toByteArray()
        val ct = ByteArray(msg.size + Box.MACBYTES)
        check(Backend.sodium.cryptoBoxEasy(ct, msg, msg.size.toLong(), nonce, peerPub, keys.secretKey.asBytes))
        return b64(ct) to b64(nonce)
    }

    fun open(peerPub: ByteArray, ct: String, nonce: String): String {
        val c = Base64.decode(ct, Base64.NO_WRAP)
        val out = ByteArray(c.size - Box.MACBYTES)
        check(Backend.sodium.cryptoBoxOpenEasy(out, c, c.size.toLong(), Base64.decode(nonce, Base64.NO_WRAP), peerPub, keys.secretKey.asBytes))
        return String(out)
    }

    fun close() = socket?.close(1000, null)
}

fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

/** A private field of the app's (or the stub's) object, read as the tests look inside. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** Stores [user]'s session as a sign-in does. */
fun storeSession(user: Peer) = TokenStore(ApplicationProvider.getApplicationContext()).apply {
    token = user.token
    userId = user.id
    userEmail = user.email
}

/** Stores [user]'s session and opens the app. */
fun launchSignedIn(user: Peer): ActivityScenario<MainActivity> {
    storeSession(user)
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * A compose rule whose effects (LaunchedEffect, rememberCoroutineScope) run on the main thread as
 * in the app; the default test dispatcher resumes them on whichever thread ends a suspension.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(Dispatchers.Main).also { rule ->
    pump = { rule.mainClock.advanceTimeByFrame(); runMainLooper(10) }
}

/** One step of the app's main thread while a test waits: a frame, then the looper. */
private var pump: () -> Unit = { runMainLooper(10) }

/**
 * Lets [millis] of real time pass on the main thread (the tests' thread) while its looper runs
 * what the app posts. Robolectric's looper clock stands still on its own, so it is moved on by
 * the same time: the app's delays run as on a device.
 */
fun runMainLooper(millis: Long) {
    Thread.sleep(millis)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Waits up to [seconds] for [condition], with the app running. */
fun ComposeTestRule.waitFor(seconds: Long = 15, condition: () -> Boolean) =
    waitUntil(seconds * 1000) { runMainLooper(10); condition() }

/** Lets [millis] of real time pass with the app running, e.g. before checking that nothing came. */
fun ComposeTestRule.pause(millis: Long) {
    val end = System.currentTimeMillis() + millis
    waitFor { System.currentTimeMillis() >= end }
}

/** Opens the chat [title] from the chat list and waits until the list has left the screen. */
fun ComposeTestRule.openChat(title: String) {
    waitForText(title)
    onNodeWithText(title).performClick()
    waitFor { onAllNodesWithText("Messages").fetchSemanticsNodes().isEmpty() }
}

fun ComposeTestRule.waitForText(text: String, seconds: Long = 15, substring: Boolean = false) =
    waitFor(seconds) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(desc: String, seconds: Long = 15) =
    waitFor(seconds) { onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
