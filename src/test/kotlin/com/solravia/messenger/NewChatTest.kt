/*
 * Checks starting chats from the "New chat" screen. People are found by typing part of their name,
 * and one letter is not enough to search. Tapping a person opens a DM, and a group is created with
 * a title and the chosen members. Each test ends by reading the server's chat list as "Me" to
 * confirm what the UI created.
 */
package com.solravia.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 6 (new direct chat) and 7 (new group chat). */
@RunWith(AndroidJUnit4::class)
class NewChatTest {
    @get:Rule val compose = appComposeRule()
    /**
     * Random letters keep the people's names unique, so a search finds only the peers made here.
     */
    private val tag = ('a'..'z').shuffled().take(6).joinToString("")

    /** Types a prefix of [name], so only a found person shows the whole name. */
    private fun find(name: String) {
        compose.onNode(hasSetTextAction() and hasText("Search people")).performTextReplacement(name.dropLast(2))
        compose.waitForText(name)
    }

    /**
     * Lists the chats of [me] from the server, as JSON objects.
     */
    private fun chats(me: Peer) = me.call("GET", "chats")["chats"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun searchingTwoLettersOrMoreFindsPeopleAndTappingOneOpensTheChat() {
        val me = Peer("Me", publishKey = false)
        Peer("Ida$tag")
        launchSignedIn(me).use {
            compose.waitForText("Messages")
            compose.onNodeWithContentDescription("New chat").performClick()
            // A single letter, "I", which should start no search.
            compose.onNode(hasSetTextAction() and hasText("Search people")).performTextReplacement("I")
            // After a second, Ida must still not show up.
            compose.pause(1_000)
            compose.onNodeWithText("Ida$tag").assertDoesNotExist()
            find("Ida$tag")
            compose.onNodeWithText("Ida$tag").performClick()
            // The call description marks the opened DM screen, and Ida's name is its title.
            compose.waitForDescription("Голосовой звонок")
            compose.onNodeWithText("Ida$tag").assertExists()
        }
        // Exactly one chat exists afterwards, and its peer is Ida.
        assertEquals("Ida$tag", chats(me).single()["peer_display_name"]!!.jsonPrimitive.content)
    }

    @Test
    fun aGroupGetsItsTitleAndChosenMembersAndOpens() {
        val me = Peer("Me", publishKey = false)
        val jo = Peer("Jo$tag")
        val kim = Peer("Kim$tag")
        launchSignedIn(me).use {
            compose.waitForText("Messages")
            compose.onNodeWithContentDescription("New chat").performClick()
            // Switches the screen to group mode, which adds the title field.
            compose.onNodeWithText("Group").performClick()
            compose.onNode(hasSetTextAction() and hasText("Group title")).performTextReplacement("Team $tag")
            find("Jo$tag")
            compose.onNodeWithText("Jo$tag").performClick()
            find("Kim$tag")
            compose.onNodeWithText("Kim$tag").performClick()
            compose.onNodeWithText("Create group").performClick()
            // The group members description marks the opened group chat.
            compose.waitForDescription("Участники группы")
            compose.onNodeWithText("Team $tag").assertExists()
        }
        // Exactly one chat exists, with the typed title and with "Me", Jo and Kim as its members.
        val group = chats(me).single()
        assertEquals("Team $tag", group["title"]!!.jsonPrimitive.content)
        val members = me.call("GET", "chats/${group["id"]!!.jsonPrimitive.content}/members")["members"]!!.jsonArray
        assertEquals(setOf(me.id, jo.id, kim.id), members.map { it.jsonObject["id"]!!.jsonPrimitive.content.toLong() }.toSet())
    }
}
