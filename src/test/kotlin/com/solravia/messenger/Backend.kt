package com.solravia.messenger

import android.util.Base64
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.interfaces.Box
import com.solravia.messenger.data.local.TokenStore
import java.net.Socket
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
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

    /** The next frame of [type], skipping others; fails after [seconds]. */
    fun next(type: String, seconds: Long = 15): JsonObject {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val left = end - System.nanoTime()
            val f = frames.poll(maxOf(left, 0), TimeUnit.NANOSECONDS) ?: error("$name: no '$type' frame")
            if (f["type"]!!.jsonPrimitive.content == type) return f
        }
    }

    /** The app user's public key as the stub holds it, waiting until it is published. */
    fun keyOf(userId: Long): ByteArray {
        repeat(100) {
            runCatching { call("GET", "users/$userId/keys") }.getOrNull()?.let {
                return Base64.decode(it["identity_x25519"]!!.jsonPrimitive.content, Base64.NO_WRAP)
            }
            Thread.sleep(100)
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

fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

/** Stores [user]'s session as a sign-in would and opens the app. */
fun launchSignedIn(user: Peer): ActivityScenario<MainActivity> {
    TokenStore(ApplicationProvider.getApplicationContext()).apply {
        token = user.token
        userId = user.id
        userEmail = user.email
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, seconds: Long = 15, substring: Boolean = false) =
    waitUntil(seconds * 1000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(desc: String, seconds: Long = 15) =
    waitUntil(seconds * 1000) { onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
