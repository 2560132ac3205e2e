/*
 * Checks group membership from the chat screen: listing the members, adding one found by search,
 * and removing one. Each UI step is confirmed against the server's member list, which the test
 * reads as a set of ids.
 */
package com.solravia.messenger

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 14: group members listed, added through a search, removed. */
@RunWith(AndroidJUnit4::class)
class MembersTest {
    @get:Rule val compose = appComposeRule()
    /**
     * Six random letters added to each name, so the names this test searches for match no user
     * created by other tests.
     */
    private val tag = ('a'..'z').shuffled().take(6).joinToString("")

    @Test
    fun membersAreListedAddedAndRemoved() {
        val me = Peer("Me", publishKey = false)
        val bob = Peer("Bob$tag")
        val cat = Peer("Cat$tag")
        val chat = bob.startGroup("Crew", me)
        // Asks the server, as "Me", for the group's member ids as a set, so order does not matter.
        fun members() = me.call("GET", "chats/$chat/members")["members"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content.toLong() }.toSet()
        launchSignedIn(me).use {
            compose.openChat("Crew")
            compose.waitForDescription("Участники группы")
            compose.onNodeWithContentDescription("Участники группы").performClick()
            compose.waitForText("Bob$tag")
            // Types the name minus its last two letters. Cat's full name can then only show up as
            // a search result.
            compose.onNode(hasSetTextAction() and hasText("Add people")).performTextReplacement("Cat$tag".dropLast(2))
            compose.waitForText("Cat$tag")
            // Taps the Add button inside Cat's row only.
            compose.onNode(hasContentDescription("Add") and hasParent(hasText("Cat$tag"))).performClick()
            // Polls until the server reports exactly these three members.
            compose.waitFor { members() == setOf(me.id, bob.id, cat.id) }
            compose.onNode(hasContentDescription("Remove") and hasParent(hasText("Bob$tag"))).performClick()
            compose.waitFor { members() == setOf(me.id, cat.id) }
            // Bob's row must also leave the screen, not only the server list.
            compose.waitFor { compose.onAllNodes(hasText("Bob$tag")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
