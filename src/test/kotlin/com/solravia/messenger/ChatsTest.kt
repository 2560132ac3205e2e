/*
 * Checks the chat list. It covers chats loaded from the server, a chat that shows up only after
 * pull to refresh, a preview that updates over the socket, opening a chat under its title, and
 * deleting one. The second test seeds one DM for each kind of last message and checks the preview
 * label that each kind gets.
 */
package com.solravia.messenger

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 5: the chat list. */
@RunWith(AndroidJUnit4::class)
class ChatsTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun chatsComeFromTheServerUpdateLiveOpenUnderTheirTitleAndAreDeleted() {
        val me = Peer("Me", publishKey = false)
        val bob = Peer("Bob")
        val bobChat = bob.startDm(me)
        launchSignedIn(me).use {
            // Bob's chat exists before launch, so it comes with the first load.
            compose.waitForText("Bob")
            // a chat made after the first load comes with pull to refresh
            Peer("Carol").startDm(me)
            // A downward swipe on the scrollable list node triggers pull to refresh.
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
            compose.waitForText("Carol")
            // a new message updates the preview over the socket
            bob.call("POST", "chats/$bobChat/messages", """{"body":"see you at noon"}""")
            compose.waitForText("see you at noon")
            compose.openChat("Bob")
            // The call description marks the chat screen, and Bob's name must be its title.
            compose.waitForDescription("Голосовой звонок")
            compose.onNodeWithText("Bob").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Carol")
            // The parent matcher picks the delete button in Carol's row only, so Bob's row stays
            // untouched.
            compose.onNode(hasContentDescription("Delete chat") and hasParent(hasText("Carol"))).performClick()
            // Confirms the delete dialog.
            compose.onNodeWithText("Delete").performClick()
            // Polls for up to 5 seconds until no node with Carol's name is left.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Carol")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Bob").assertExists()
        }
    }

    @Test
    fun previewsNameWhatTheLastMessageIs() {
        val me = Peer("Me", publishKey = false)
        val dan = Peer("Dan")
        // A message with ciphertext and nonce but no body should preview as an encrypted message.
        dan.call("POST", "chats/${dan.startDm(me)}/messages", """{"ciphertext":"AAAA","nonce":"AAAA"}""")
        val fay = Peer("Fay")
        // The attachment's MIME type decides the label: image/png gets the photo label and
        // audio/mp4 the voice label.
        val pic = fay.upload(byteArrayOf(1, 2, 3), "image/png", "p.png")
        fay.call("POST", "chats/${fay.startDm(me)}/messages", """{"attachment_id":$pic}""")
        val gus = Peer("Gus")
        val note = gus.upload(byteArrayOf(4, 5), "audio/mp4", "v.m4a")
        gus.call("POST", "chats/${gus.startDm(me)}/messages", """{"attachment_id":$note}""")
        val hal = Peer("Hal")
        val doc = hal.upload(byteArrayOf(6), "application/pdf", "d.pdf")
        // A document sent with a body previews by that body.
        hal.call("POST", "chats/${hal.startDm(me)}/messages", """{"attachment_id":$doc,"body":"the contract"}""")
        launchSignedIn(me).use {
            compose.waitForText("🔒 Шифрованное сообщение")
            compose.waitForText("📷 Фото")
            compose.waitForText("🎙 Голосовое")
            compose.waitForText("the contract")
        }
    }
}
