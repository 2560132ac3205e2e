/*
 * Checks message search over what the device has stored. The test seeds 35 matching messages and
 * one that does not match. It gets them onto the device by opening the chat, then searches a word
 * prefix and checks the results. The first page and the next page must both show, the last hit
 * must be reachable, and tapping a hit must open its chat.
 */
package com.solravia.messenger

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 15: full-text search over the messages on the device, in pages. */
@RunWith(AndroidJUnit4::class)
class SearchTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun aWordPrefixFindsStoredMessagesPageByPageAndOpensTheirChat() {
        val me = Peer("Me", publishKey = false)
        val bob = Peer("Bob")
        val chat = bob.startDm(me)
        // Seeds the bodies "needle 0" to "needle 34", which is 35 hits, so the results overflow a
        // 30-hit first page.
        repeat(35) { bob.call("POST", "chats/$chat/messages", """{"body":"needle $it"}""") }
        bob.call("POST", "chats/$chat/messages", """{"body":"haystack"}""")
        launchSignedIn(me).use {
            // Opens the chat and waits for the newest message, so the history is stored before
            // search runs over it.
            compose.openChat("Bob")
            compose.waitForText("haystack")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForDescription("Search")
            compose.onNodeWithContentDescription("Search").performClick()
            // "need" is a prefix of "needle" only, so "haystack" must not match.
            compose.onNode(hasSetTextAction() and hasText("Search messages")).performTextReplacement("need")
            // The newest hit, "needle 34", comes first.
            compose.waitForText("needle 34")
            // the first page holds 30 hits, newest first; the end of the list loads the rest
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
            // Lets the next page load before scrolling past the first 30 rows.
            compose.pause(500)
            // Index 34 is the 35th row, the oldest hit, "needle 0".
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(34)
            compose.waitForText("needle 0")
            compose.onNodeWithText("haystack").assertDoesNotExist()
            compose.onNodeWithText("needle 0").performClick()
            // Tapping a hit opens its chat, marked by the call description and titled Bob.
            compose.waitForDescription("Голосовой звонок")
            compose.onNodeWithText("Bob").assertExists()
        }
    }
}
