package com.solravia.messenger

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.goterl.lazysodium.interfaces.SecretBox
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The picker's provider: any uri is a PNG (its bytes are registered streams). */
class PngProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        .compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** Answers the image picker the app just started with [bytes], a PNG behind a content uri. */
fun answerPicker(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) {
    Robolectric.setupContentProvider(PngProvider::class.java, "test.images")
    val uri = Uri.parse("content://test.images/pic.png")
    shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
        .registerInputStream(uri, ByteArrayInputStream(bytes))
    scenario.onActivity {
        val req = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/** Job 11: images picked in a chat; E2E in a DM, plain in a group. */
@RunWith(AndroidJUnit4::class)
class ImageTest {
    @get:Rule val compose = appComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val sodium = Backend.sodium
    private fun unb64(e: JsonElement?) = Base64.decode(e!!.jsonPrimitive.content, Base64.NO_WRAP)

    /** Picks [bytes] in [chat] through "Attach image"; returns the message as the stub sent it. */
    private fun pick(scenario: ActivityScenario<MainActivity>, chat: String, bytes: ByteArray, peer: Peer): JsonObject {
        compose.openChat(chat)
        compose.onNodeWithContentDescription("Attach image").performClick()
        answerPicker(scenario, bytes)
        return peer.next("message")["message"]!!.jsonObject
    }

    @Test
    fun dmImageTravelsEncryptedAndThePeersImageOpensDecrypted() {
        val me = Peer("Ivy", publishKey = false)
        val peer = Peer("Pax").connect()
        val chatId = peer.startDm(me)
        val mine = png(0xFF3366CC.toInt())
        val secret = peer.keys.secretKey.asBytes
        launchSignedIn(me).use { scenario ->
            val myPub = peer.keyOf(me.id)
            val msg = pick(scenario, "Pax", mine, peer)
            // my own encrypted image shows too, opened with the peer's key
            compose.waitForDescription("pic.png.enc")
            val blob = peer.download(msg["attachment"]!!.jsonObject["id"]!!.jsonPrimitive.long)
            assertFalse(blob.contentEquals(mine))
            // The peer opens the key with crypto_box, then the blob (nonce ‖ ciphertext) with it.
            val key = ByteArray(SecretBox.KEYBYTES)
            val keyCt = unb64(msg["att_key_ct"])
            check(sodium.cryptoBoxOpenEasy(key, keyCt, keyCt.size.toLong(), unb64(msg["att_key_nonce"]), myPub, secret))
            val plain = ByteArray(blob.size - SecretBox.NONCEBYTES - SecretBox.MACBYTES)
            check(sodium.cryptoSecretBoxOpenEasy(plain, blob.copyOfRange(SecretBox.NONCEBYTES, blob.size),
                blob.size - SecretBox.NONCEBYTES.toLong(), blob.copyOf(SecretBox.NONCEBYTES), key))
            assertArrayEquals(mine, plain)

            // The other way: the peer seals an image in the same layout with a key of its own.
            val theirs = png(0xFF00AA00.toInt())
            val k = "k".repeat(32) // any 32 bytes make a secretbox key
            val n = sodium.nonce(SecretBox.NONCEBYTES)
            val sealed = ByteArray(theirs.size + SecretBox.MACBYTES)
            check(sodium.cryptoSecretBoxEasy(sealed, theirs, theirs.size.toLong(), n, k.toByteArray()))
            val theirId = peer.upload(n + sealed, "image/png", "pax.png")
            val (kct, kn) = peer.seal(myPub, k)
            peer.call("POST", "chats/$chatId/messages", """{"attachment_id":$theirId,"att_key_ct":"$kct","att_key_nonce":"$kn"}""")
            // The bubble shows the image (named by its file) only once it is decrypted to the cache.
            compose.waitForDescription("pax.png")
            assertArrayEquals(theirs, File(app.cacheDir, "decrypted/att_$theirId").readBytes())
        }
    }

    @Test
    fun groupImageGoesUpPlain() {
        val me = Peer("Gus", publishKey = false)
        val peer = Peer("Hal").connect()
        peer.startGroup("Photos", me)
        val bytes = png(0xFFCC9900.toInt())
        launchSignedIn(me).use { scenario ->
            val msg = pick(scenario, "Photos", bytes, peer)
            assertNull(msg["att_key_ct"])
            assertArrayEquals(bytes, peer.download(msg["attachment"]!!.jsonObject["id"]!!.jsonPrimitive.long))
        }
    }
}
