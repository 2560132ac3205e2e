/*
 * Foreground service that keeps the WebSocket connected while a token is stored and turns incoming
 * socket events into notifications. onCreate moves the service to the foreground, starts one
 * collector on the event flow, then connects. onStartCommand restarts both if the collector is no
 * longer active. onDestroy cancels the collector and disconnects.
 */
package com.solravia.messenger.notify

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.solravia.messenger.data.local.ChatDao
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.remote.WsClient
import com.solravia.messenger.data.remote.WsEvent
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MessageSyncService : Hilt_MessageSyncService() {
    @Inject lateinit var activeChatTracker: ActiveChatTracker
    @Inject lateinit var chatDao: ChatDao
    @Inject lateinit var notifications: Notifications
    @Inject lateinit var tokenStore: TokenStore
    @Inject lateinit var ws: WsClient

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var collectJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForegroundCompat()
        startListening()
        if (tokenStore.token != null) ws.connect()
    }

    private fun startForegroundCompat() {
        val n = notifications.ongoingServiceNotification()
        // From API 34 the foreground service type is passed explicitly as remote messaging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(Notifications.SERVICE_NOTIFICATION_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(Notifications.SERVICE_NOTIFICATION_ID, n)
        }
    }

    private fun startListening() {
        // Cancelling any earlier collector first keeps at most one collection running, so each
        // event is handled only once.
        collectJob?.cancel()
        collectJob = scope.launch {
            ws.events.collect { ev ->
                when (ev) {
                    is WsEvent.Message -> handleMessage(ev)
                    is WsEvent.CallOffer -> notifications.postIncomingCall(ev.fromUserId)
                    is WsEvent.CallEnd, is WsEvent.CallAnswer -> notifications.cancelCall()
                    else -> Unit
                }
            }
        }
    }

    private suspend fun handleMessage(ev: WsEvent.Message) {
        val m = ev.message
        val me = tokenStore.userId
        // The sender's own messages and messages for the chat on screen raise no notification. For
        // example, with chat 7 open, a message in chat 7 is dropped and one in chat 8 is posted.
        if (m.sender_id == me) return
        val active = activeChatTracker.activeChatId.value
        if (active == m.chat_id) return
        val title = chatDao.titleFor(m.chat_id) ?: "Chat #${m.chat_id}"
        notifications.postMessage(
            m.chat_id,
            title,
            null,
            if (m.is_encrypted == 1) "🔒 Шифрованное сообщение" else m.body
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reconnects only when a token exists and no collector is active, so repeated start
        // commands don't stack connections.
        if (tokenStore.token != null && collectJob?.isActive != true) {
            startListening()
            ws.connect()
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reconnects.
        return START_STICKY
    }

    override fun onDestroy() {
        collectJob?.cancel()
        collectJob = null
        ws.disconnect()
        super.onDestroy()
    }
}
