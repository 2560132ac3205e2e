package com.solravia.messenger

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.solravia.messenger.data.local.ChatEntity
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.remote.WsClient
import com.solravia.messenger.data.remote.WsConnectionState
import com.solravia.messenger.data.remote.WsEvent
import com.solravia.messenger.notify.MessageSyncService
import com.solravia.messenger.notify.Notifications
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
    private fun shown(id: Long, tag: String? = Notifications.CHAT_NOTIFICATION_TAG): Notification? =
        shadowOf(nm).getNotification(tag, id.toInt())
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
        // A chat whose id is the call notification's keeps its own notification through the call.
        val call = Notifications.CALL_NOTIFICATION_ID.toLong()
        service.notifications.postMessage(call, "Desk", null, "ring")
        peer.send("""{"type":"call_offer","to_user_id":${me.id},"call_id":"c1","sdp":{"sdp":"v=0"}}""")
        compose.waitFor { shown(call, tag = null) != null }
        // Frames are emitted from separate coroutines, so earlier ones get a moment to land too.
        compose.pause(500)
        assertNull(shown(team))
        assertNull(shown(dm))
        peer.send("""{"type":"call_end","to_user_id":${me.id},"call_id":"c1"}""")
        compose.waitFor { shown(call, tag = null) == null }
        assertEquals("Desk", text(call))
        service.onDestroy()
    }

    @Test
    fun aQuickReconnectKeepsOneSocket() {
        val me = Peer("Ivy", publishKey = false)
        val peer = Peer("Jon").connect()
        val dm = peer.startDm(me)
        storeSession(me)
        val service = Robolectric.buildService(MessageSyncService::class.java).create().get()
        val ws = service.ws
        compose.waitFor { ws.state.value == WsConnectionState.Connected }
        val bodies = CopyOnWriteArrayList<String>()
        val collector = collect(ws) { if (it is WsEvent.Message) bodies += it.message.body }
        // The old socket's close arrives after the new socket was made.
        ws.disconnect()
        ws.connect()
        compose.pause(2500)
        assertEquals(WsConnectionState.Connected, ws.state.value)
        assertTrue(ws.sendTyping(dm))
        peer.next("typing")
        peer.call("POST", "chats/$dm/messages", """{"body":"once"}""")
        compose.waitFor { bodies.isNotEmpty() }
        compose.pause(500)
        assertEquals(listOf("once"), bodies)
        collector.cancel()
        service.onDestroy()
    }

    @Test
    fun aRefusedSocketIsRetriedLessOftenAndNotAfterDisconnect() {
        TokenStore(app).token = "not-a-token"
        val service = Robolectric.buildService(MessageSyncService::class.java).create().get()
        val failures = CopyOnWriteArrayList<WsEvent>()
        val collector = collect(service.ws) { if (it is WsEvent.Failure) failures += it }
        // Attempts at 0, 1 and 3 s: the waits grow from 1 s, with no loops overlapping.
        compose.pause(4500)
        assertTrue("${failures.size} failures", failures.size in 2..3)
        // The next attempt would come 4 s after the last one: disconnect during that wait stops it.
        service.onDestroy()
        val seen = failures.size
        compose.pause(3500)
        assertEquals(seen, failures.size)
        collector.cancel()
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

    /** Collects [ws]'s events from now on. */
    private fun collect(ws: WsClient, onEvent: (WsEvent) -> Unit) =
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { ws.events.collect(onEvent) }
}
