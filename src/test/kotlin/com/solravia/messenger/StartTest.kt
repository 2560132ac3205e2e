/*
 * Checks how the session stored in TokenStore picks the first screen. With no token the app shows
 * login. A token the server refuses is cleared and login is shown. A token that cannot be checked
 * because the server is unreachable is kept. A valid token opens the chats. `store` builds a new
 * TokenStore on each read, so every check sees what was persisted and not an object held in
 * memory.
 */
package com.solravia.messenger

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solravia.messenger.data.local.TokenStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1 (start) and 3 (log in): the stored session routes the app. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = appComposeRule()
    private val store get() = TokenStore(ApplicationProvider.getApplicationContext())

    @Test
    fun noSessionShowsLoginAndRealLoginIsKeptForTheNextStart() {
        val me = Peer("Ann", publishKey = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Log in")
            compose.onNode(hasSetTextAction() and hasText("Email")).performTextReplacement(me.email)
            compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("wrong-password")
            compose.onNodeWithText("Log in").performClick()
            // The wrong password comes first, so the error path runs before the real login in the
            // same launch.
            compose.waitForText("Wrong email or password.")
            compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(me.password)
            compose.onNodeWithText("Log in").performClick()
            compose.waitForText("Messages")
        }
        assertEquals(me.id, store.userId)
        // The second launch performs no sign-in steps, so reaching Messages shows that the saved
        // session alone routes past login.
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Messages") }
    }

    @Test
    fun rejectedTokenIsClearedAndShowsLogin() {
        store.token = "not-a-token"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Log in")
            // The token is cleared some time after the login screen appears, so it is polled for
            // up to 10 000 ms.
            compose.waitUntil(10_000) { store.token == null }
        }
        assertNull(store.token)
    }

    @Test
    fun serverUnreachableAtStartKeepsTheStoredSession() {
        val me = Peer("Cal", publishKey = false)
        // Only /auth/me is cut off at the socket. Every other path still goes to the original
        // dispatcher, and the finally block puts that dispatcher back so later tests get a working
        // server.
        val server = Backend.server!!.field("server") as MockWebServer
        val normal = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/auth/me") MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) else normal.dispatch(request)
        }
        try {
            launchSignedIn(me).use { compose.waitForText("Messages") }
        } finally {
            server.dispatcher = normal
        }
        // A failed connection, unlike a refusal, must leave the stored token exactly as
        // launchSignedIn set it.
        assertEquals(me.token, store.token)
    }

    @Test
    fun storedSessionOpensTheChats() {
        val me = Peer("Bob", publishKey = false)
        launchSignedIn(me).use {
            compose.waitForText("Messages")
            // bootstrap published this device's key
            assertEquals(32, me.keyOf(me.id).size)
        }
    }
}
