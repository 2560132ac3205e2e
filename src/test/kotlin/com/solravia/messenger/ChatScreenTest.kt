/*
 * Runs the chat screen end to end against the backend stub, with Peer objects standing in for
 * other users through HTTP calls and a socket. Each test first builds server-side state such as
 * chats, archived messages and keys. It then launches the app signed in as "Me" and checks two
 * things: what the UI shows, and which frames the peers receive. Peers connect before any test
 * reads their frames. A peer reads the key of "Me" only once the signed-in app is running, because
 * "Me" starts with publishKey = false.
 */
package com.solravia.messenger

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solravia.messenger.data.crypto.ChatCrypto
import com.solravia.messenger.data.local.TokenStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 8 (chat screen), 9 (send), 10 (receive in real time) and 13 (copy). */
@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    @get:Rule val compose = appComposeRule()

    /**
     * Replaces the whole text of the single node that has a set-text action, the composer, and
     * taps Send. onNode fails if more than one editable field matches, so this works only on
     * screens with one text field.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun dmShowsHistorySendsAndReceivesEndToEndWithReceiptsAndTyping() {
        val me = Peer("Me", publishKey = false)
        val bob = Peer("Bob")
        val chat = bob.startDm(me)
        // Posted before the app launches, so this text can only reach the screen through the
        // history load, not through a live frame.
        bob.call("POST", "chats/$chat/messages", """{"body":"from the archive"}""")
        bob.connect()
        launchSignedIn(me).use {
            compose.openChat("Bob")
            compose.waitForText("from the archive")
            // Read after launch, because "Me" publishes no key up front.
            val myKey = bob.keyOf(me.id)
            compose.waitForText("Сквозное шифрование · сверьте отпечаток")
            compose.onNodeWithContentDescription("E2E шифрование").performClick()
            // The dialog must show the fingerprint that ChatCrypto computes from Bob's public key.
            compose.waitForText(ChatCrypto.fingerprint(bob.keys.publicKey.asBytes))
            compose.onNodeWithText("OK").performClick()

            // sent over the socket as crypto_box for Bob, marked sent, delivered, read
            send("hi bob")
            val out = bob.next("message")["message"]!!.jsonObject
            // Both fields are compared as one pair: the body is empty and is_encrypted is "1", so
            // the text travels only in the ciphertext that Bob opens below.
            assertEquals("" to "1", out.str("body") to out.str("is_encrypted"))
            assertEquals("hi bob", bob.open(myKey, out.str("ciphertext"), out.str("nonce")))
            compose.waitForDescription("Sent")
            // Each status follows its own frame: an ack for this message id turns it Delivered,
            // and a read frame with up_to_message_id at this id turns it Read.
            bob.send("""{"type":"ack","message_id":${out.str("id")}}""")
            compose.waitForDescription("Delivered")
            bob.send("""{"type":"read","chat_id":$chat,"up_to_message_id":${out.str("id")}}""")
            compose.waitForDescription("Read")

            // Bob's encrypted reply shows decrypted, is acked and, with the chat open, read
            val (ct, nonce) = bob.seal(myKey, "secret reply")
            bob.send("""{"type":"send_message","chat_id":$chat,"ciphertext":"$ct","nonce":"$nonce"}""")
            // The stub echoes Bob's own send back to him as a message frame, which is how the test
            // learns the reply's id.
            val reply = bob.next("message")["message"]!!.jsonObject.str("id")
            compose.waitForText("secret reply")
            // The app answers twice: a single receipt frame, then a receipts frame whose items
            // carry the same id. The id is cut out of the items text as the digits that follow the
            // first "message_id": key.
            assertEquals(reply, bob.next("receipt").str("message_id"))
            assertEquals(reply, bob.next("receipts")["items"].toString().substringAfter("\"message_id\":").takeWhile { it.isDigit() })

            // a malformed frame is dropped and the next one still arrives
            bob.send("""{"type":"call_offer","to_user_id":${me.id},"call_id":"x","sdp":"not an object"}""")
            bob.send("""{"type":"typing","chat_id":$chat}""")
            compose.waitForText("печатает…")
        }
    }

    @Test
    fun groupTextIsEncryptedPerMemberAndADmWithoutKeysFallsBackToPlainText() {
        val me = Peer("Me", publishKey = false)
        val bob = Peer("Bob").connect()
        val cat = Peer("Cat").connect()
        bob.startGroup("Team", me, cat)
        val dan = Peer("Dan", publishKey = false).connect()
        dan.startDm(me)
        launchSignedIn(me).use {
            compose.openChat("Team")
            val myKey = bob.keyOf(me.id)
            // Waiting for this description serves as the sign that the group chat screen is open.
            compose.waitForDescription("Участники группы")
            send("hello team")
            // Both members open the same text with the key of "Me", so each one got a copy sealed
            // for them.
            for (peer in listOf(bob, cat)) {
                val m = peer.next("message")["message"]!!.jsonObject
                assertEquals("hello team", peer.open(myKey, m.str("ciphertext"), m.str("nonce")))
            }
            compose.onNodeWithContentDescription("Back").performClick()
            compose.openChat("Dan")
            // Dan published no key, so this DM is expected to send in plain text.
            compose.waitForDescription("Голосовой звонок")
            send("plain hi")
            val m = dan.next("message")["message"]!!.jsonObject
            // The plain text sits in body, and is_encrypted is "0".
            assertEquals("plain hi" to "0", m.str("body") to m.str("is_encrypted"))
        }
    }

    @Test
    fun withReadReceiptsOffMessagesAreAckedButNotMarkedRead() {
        val me = Peer("Me", publishKey = false)
        val bob = Peer("Bob").connect()
        val chat = bob.startDm(me)
        // The setting is written before launch, so the app reads it when it starts.
        TokenStore(ApplicationProvider.getApplicationContext()).sendReadReceipts = false
        launchSignedIn(me).use {
            compose.openChat("Bob")
            compose.waitForDescription("Голосовой звонок")
            bob.call("POST", "chats/$chat/messages", """{"body":"are you there"}""")
            compose.waitForText("are you there")
            // A receipt frame still arrives, so the message is acked.
            bob.next("receipt")
            // Two seconds without any frame of type receipts reaching Bob stands for "never marked
            // read".
            compose.pause(2_000)
            assertNull(bob.frames.firstOrNull { it.str("type") == "receipts" })
        }
    }

    @Test
    fun longPressCopiesTheText() {
        val me = Peer("Me", publishKey = false)
        val bob = Peer("Bob")
        bob.call("POST", "chats/${bob.startDm(me)}/messages", """{"body":"copy me"}""")
        launchSignedIn(me).use {
            compose.openChat("Bob")
            compose.waitForText("copy me")
            // Runs the long-click semantics action directly on the bubble's text node.
            compose.onNodeWithText("copy me").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.waitForText("Скопировано")
            val clipboard = ApplicationProvider.getApplicationContext<android.app.Application>()
                .getSystemService(ClipboardManager::class.java)
            // The copied text is read back as the first item of the system clipboard's primary
            // clip.
            assertEquals("copy me", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        }
    }
}
