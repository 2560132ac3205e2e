/*
 * Robolectric UI tests that run MainActivity against the stub backend and drive it through the
 * Compose rule. The first test walks registration through a taken email and two validation errors,
 * then reads the new user's published key through a Peer. The second test signs out from settings,
 * checks that the sync service stops, and signs in as another user to confirm the first user's
 * chat is gone. Every wait goes through waitForText, which keeps the main looper running so the
 * app can progress.
 */
package com.solravia.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.notify.MessageSyncService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 2 (register) and 4 (sign out). */
@RunWith(AndroidJUnit4::class)
class AuthTest {
    /**
     * appComposeRule also sets the pump that Peer waits use to run the app.
     */
    @get:Rule val compose = appComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * hasText matches a field by its label, so fields are found by label whatever they already
     * contain.
     */
    private fun fill(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun registerShowsTheServersReasonsThenOpensTheChatsWithTheKeyPublished() {
        // Registering through REST makes this email taken for the first attempt. The same Peer
        // later reads the new user's key.
        val taken = Peer("Taken")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Create account")
            compose.onNodeWithText("Create account").performClick()
            compose.waitForText("Register")
            fill("Email", taken.email)
            fill("Password", "long-enough-1")
            fill("Display name", "Cleo")
            compose.onNodeWithText("Register").performClick()
            compose.waitForText("This email is already registered.")
            // nanoTime makes the email unique on each run, so this attempt fails only because of
            // the short password.
            fill("Email", "cleo-${System.nanoTime()}@test.example")
            fill("Password", "short")
            compose.onNodeWithText("Register").performClick()
            compose.waitForText("Password must be at least 8 characters.")
            // The password is still "short" here, yet the expected message is the blank-field one,
            // so a whitespace-only name is reported before the password length.
            fill("Display name", " ")
            compose.onNodeWithText("Register").performClick()
            compose.waitForText("Fill in all fields.")
            fill("Password", "long-enough-1")
            fill("Display name", "Cleo")
            compose.onNodeWithText("Register").performClick()
            // The text "Messages" marks the chat list, the same marker openChat waits to
            // disappear.
            compose.waitForText("Messages")
        }
        val userId = TokenStore(app).userId
        // An X25519 public key is 32 bytes. keyOf polls the stub up to 100 times until the app has
        // published it.
        assertEquals(32, taken.keyOf(userId).size)
    }

    @Test
    fun signOutForgetsTheSessionAndLocalChatsStopsSyncAndShowsLogin() {
        // The app signs in as Dora, so her key is not published from REST.
        val me = Peer("Dora", publishKey = false)
        val bobby = Peer("Bobby Secret")
        // Bobby's DM message should appear in Dora's list and must be gone after the switch.
        bobby.call("POST", "chats/${bobby.startDm(me)}/messages", """{"body":"for dora only"}""")
        val cyd = Peer("Cyd", publishKey = false)
        // Cyd's only chat is with Eli, so "Eli" showing marks Cyd's list as loaded.
        Peer("Eli").startDm(cyd)
        launchSignedIn(me).use {
            compose.waitForText("for dora only")
            // Signing in with a stored session must have started the sync service.
            assertEquals(MessageSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            compose.onNodeWithContentDescription("Settings").performClick()
            // Waits for the settings entry that signs out, then taps it.
            compose.waitForText("Выйти")
            compose.onNodeWithText("Выйти").performClick()
            compose.waitForText("Log in")
            // Signing out clears the stored token.
            assertNull(TokenStore(app).token)
            assertEquals(MessageSyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            fill("Email", cyd.email)
            fill("Password", cyd.password)
            compose.onNodeWithText("Log in").performClick()
            compose.waitForText("Eli")
            // The previous user's chat title must not survive into the new session.
            compose.onNodeWithText("Bobby Secret").assertDoesNotExist()
        }
    }
}
