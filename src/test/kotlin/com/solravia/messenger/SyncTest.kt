package com.solravia.messenger

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.solravia.messenger.data.local.ChatEntity
import com.solravia.messenger.notify.MessageSyncService
import com.solravia.messenger.notify.Notifications
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 18: the sync service's notifications, and a tapped one opening its chat. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule val compose = appComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private fun shown(id: Long): Notification? = shadowOf(nm).getNotification(id.toInt())
    private fun text(id: Long, key: String = Notification.EXTRA_TITLE) = shown(id)!!.extras.getCharSequence(key).toString()

    @Test
    fun othersMessagesAndCallsNotifyButOwnAndOpenChatDoNot() {
        val me = Peer("Sam", publishKey = false)
        val peer = Peer("Ora").connect()
        val team = peer.startGroup("Team", me)
        val dm = peer.startDm(me)
        storeSession(me)
        val service = Robolectric.buildService(MessageSyncService::class.java).create().get()
        runBlocking { service.chatDao.upsertAll(listOf(ChatEntity(team, "Team", isGroup = true, createdAt = 0))) }
        // A frame of the app's socket reaching the peer shows the stub has registered that socket.
        service.ws.sendTyping(team)
        peer.next("typing")

        peer.call("POST", "chats/$team/messages", """{"body":"standup"}""")
        peer.call("POST", "chats/$dm/messages", """{"body":"psst"}""")
        compose.waitFor { shown(team) != null && shown(dm) != null }
        assertEquals("Team", text(team))
        assertEquals("standup", text(team, Notification.EXTRA_TEXT))
        assertEquals("Chat #$dm", text(dm))

        nm.cancelAll()
        Backend.call("POST", "chats/$team/messages", """{"body":"mine"}""", me.token)
        service.activeChatTracker.setActive(dm)
        peer.call("POST", "chats/$dm/messages", """{"body":"seen"}""")
        peer.send("""{"type":"call_offer","to_user_id":${me.id},"call_id":"c1","sdp":{"sdp":"v=0"}}""")
        val call = Notifications.CALL_NOTIFICATION_ID.toLong()
        compose.waitFor { shown(call) != null }
        // Frames are emitted from separate coroutines, so earlier ones get a moment to land too.
        compose.pause(500)
        assertNull(shown(team))
        assertNull(shown(dm))
        peer.send("""{"type":"call_end","to_user_id":${me.id},"call_id":"c1"}""")
        compose.waitFor { shown(call) == null }
        service.onDestroy()
    }

    @Test
    fun tappedNotificationOpensItsChatOnceSignedInAndWhileRunning() {
        val me = Peer("Una", publishKey = false)
        val peer = Peer("Rex")
        val crew = peer.startGroup("Crew Room", me)
        val dm = peer.startDm(me)
        storeSession(me)
        Notifications(app).apply { postMessage(crew, "Crew Room", null, "hi"); postMessage(dm, "Rex", null, "yo") }
        fun tap(id: Long) = shadowOf(shown(id)!!.contentIntent).savedIntent
        // Bootstrap is still Loading when onCreate reads the intent: the chat waits for sign-in.
        ActivityScenario.launch<MainActivity>(tap(crew)).use { scenario ->
            compose.waitForDescription("Attach image")
            compose.onNodeWithText("Crew Room").assertExists()
            // Signed in and running: the next tap arrives through onNewIntent.
            scenario.onActivity {
                val launched = it.intent
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap(dm))
                // ActivityScenario finds its activity by the launch intent, which onNewIntent replaced.
                it.intent = launched
            }
            compose.waitForText("Rex")
        }
    }
}
