/*
 * Registers three notification channels once, when the singleton is built, and then posts,
 * replaces and removes notifications through one system NotificationManager. Chat notifications
 * are keyed by a fixed tag plus the chat id cut to an Int. Posting again for the same chat
 * replaces its entry, and cancelForChat removes it. The call alert uses one fixed untagged id.
 * Every tap target is a PendingIntent aimed at MainActivity, whose action, data and extras say
 * whether to open a chat, the call or just the app.
 */
package com.solravia.messenger.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solravia.messenger.MainActivity
import com.solravia.messenger.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Owns every notification our app posts:
 *   - Foreground service ongoing notification
 *   - Per-incoming-message notification, one per chat
 *   - Incoming call full-screen intent
 *
 * Three separate notification channels: service, messages and calls.
 */
@Singleton
class Notifications @Inject constructor(@ApplicationContext private val ctx: Context) {

    /**
     * The !! makes construction throw if the lookup returns null, so every method below uses nm
     * without checks.
     */
    private val nm = ContextCompat.getSystemService(ctx, NotificationManager::class.java)!!

    init {
        // Channels exist only from API 26. Below that the channel id is ignored and each builder's
        // setPriority decides how prominent the notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel id again on a later start updates its name and
            // description but keeps the importance and any settings the user changed.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_SERVICE,
                    "Background sync",
                    NotificationManager.IMPORTANCE_MIN
                ).apply {
                    description = "Keeps the messenger connected to the server."
                    // The always-present service notification should not add a badge to the
                    // launcher icon.
                    setShowBadge(false)
                }
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_MESSAGES,
                    "New messages",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Incoming chat messages."
                    enableVibration(true)
                }
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_CALLS,
                    "Incoming calls",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Incoming voice calls."
                    enableVibration(true)
                    // A channel's sound is fixed once the channel exists. The ringtone with
                    // ringtone usage makes call alerts ring like a phone call rather than play a
                    // short notification sound.
                    setSound(
                        android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE),
                        android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                }
            )
        }
    }

    /** Ongoing notification for the background connection service. */
    fun ongoingServiceNotification(): Notification =
        NotificationCompat.Builder(ctx, CHANNEL_SERVICE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Messenger")
            .setContentText("Connected")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppIntent(null, null))
            .build()

    /** Posts a notification for a new message in a chat. */
    fun postMessage(chatId: Long, chatTitle: String?, senderTitle: String?, body: String) {
        // Text example: sender "Ann" with a blank body gives "Ann: [attachment]"; a null sender
        // with body "hi" gives just "hi".
        val builder = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(chatTitle ?: "New message")
            .setContentText(
                buildString {
                    // isNullOrBlank rejects both null and whitespace-only senders, so no bare ": "
                    // prefix is written.
                    if (!senderTitle.isNullOrBlank()) {
                        append(senderTitle)
                        append(": ")
                    }
                    append(body.ifBlank { "[attachment]" })
                }
            )
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openAppIntent(chatId, chatTitle))
        // Stable id per chat → a new message replaces the chat's previous notification. The chat
        // tag keeps a chat id apart from the service and call notification ids.
        nm.notify(CHAT_NOTIFICATION_TAG, chatId.toInt(), builder.build())
    }

    /**
     * This must use the same tag and toInt() mapping as postMessage, or the wrong notification is
     * removed.
     */
    fun cancelForChat(chatId: Long) {
        // toInt keeps the low 32 bits of the chat id, exactly as postMessage does.
        nm.cancel(CHAT_NOTIFICATION_TAG, chatId.toInt())
    }

    /** Persistent full-screen heads-up alert for an incoming call. */
    fun postIncomingCall(fromUserId: Long) {
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing top MainActivity through
        // onNewIntent instead of starting a new instance.
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = ACTION_OPEN_CALL
        }
        // The fixed request code keeps this PendingIntent apart from the chat ones, which use the
        // chat id or 0. FLAG_IMMUTABLE is added only from API 23, where it exists.
        val pi = PendingIntent.getActivity(
            ctx,
            CALL_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
        // Full-screen intent and content intent share pi, so launching the alert and tapping it
        // both deliver OPEN_CALL. Caller 42 shows as "User #42".
        val n = NotificationCompat.Builder(ctx, CHANNEL_CALLS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Входящий звонок")
            .setContentText("User #$fromUserId")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .build()
        // Because the id is fixed, a second incoming call replaces the first alert instead of
        // stacking a new one.
        nm.notify(CALL_NOTIFICATION_ID, n)
    }

    /**
     * Uses the untagged call id, so it cannot remove chat notifications, which always carry the
     * chat tag.
     */
    fun cancelCall() {
        nm.cancel(CALL_NOTIFICATION_ID)
    }

    private fun openAppIntent(chatId: Long?, chatTitle: String?): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (chatId != null) {
                action = ACTION_OPEN_CHAT
                data = Uri.parse("messenger://chat/$chatId")
                putExtra(EXTRA_CHAT_ID, chatId)
                chatTitle?.let { putExtra(EXTRA_CHAT_TITLE, it) }
            }
        }
        return PendingIntent.getActivity(
            ctx,
            chatId?.toInt() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
    }

    /**
     * Channel ids must stay stable, because a new id creates a separate channel. The action and
     * extra names are what MainActivity receives in the intents built above.
     */
    companion object {
        const val SERVICE_NOTIFICATION_ID = 1001
        const val CALL_NOTIFICATION_ID = 1002
        const val CHAT_NOTIFICATION_TAG = "chat"
        const val CALL_REQUEST_CODE = 9001
        const val CHANNEL_SERVICE = "service"
        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_CALLS = "calls"
        const val EXTRA_CHAT_ID = "chat_id"
        const val EXTRA_CHAT_TITLE = "chat_title"
        const val ACTION_OPEN_CHAT = "com.solravia.messenger.OPEN_CHAT"
        const val ACTION_OPEN_CALL = "com.solravia.messenger.OPEN_CALL"
    }
}
