package com.solravia.messenger

import android.content.Intent
import android.app.KeyguardManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.solravia.messenger.data.repository.AuthRepository
import com.solravia.messenger.ui.theme.MessengerTheme
import com.solravia.messenger.update.UpdateViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var authRepository: AuthRepository

    /** Update checker scoped to this activity. */
    internal val updateVm: UpdateViewModel by viewModels()

    // POST_NOTIFICATIONS on Android 13+; the result is ignored.
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /** Pending "open this chat" target — set by handleIntent; consumed
     *  once the user is signed in. */
    internal val pendingChat = MutableStateFlow<PendingChat?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        maybeRequestNotificationPermission()
        handleIntent(intent)

        // Runs in lifecycleScope, so bootstrap is cancelled if the activity is destroyed first.
        lifecycleScope.launch { authRepository.bootstrap() }

        setContent {
            MessengerTheme {
                MainContent(activity = this)
            }
        }

        // Probe for an app update on start.
        updateVm.checkOnStart()
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so older builds skip the
        // request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            // Asks only while not granted; a denial is not tracked, so the prompt is tried again
            // on each create.
            if (!granted) {
                notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /** Starts the foreground message sync service. */
    internal fun startSyncService() {
        val i = Intent(this, com.solravia.messenger.notify.MessageSyncService::class.java)
        // On API 26+ the started service must call startForeground promptly or the system stops
        // it.
        androidx.core.content.ContextCompat.startForegroundService(this, i)
    }

    internal fun stopSyncService() {
        stopService(Intent(this, com.solravia.messenger.notify.MessageSyncService::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so later reads see this intent, not the one that first created the
        // activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent (onCreate with no launch intent) is ignored.
        intent ?: return
        when (intent.action) {
            "com.solravia.messenger.OPEN_CALL" -> {
                // Make the activity visible over the lockscreen.
                showOverLockscreen()
            }
            "com.solravia.messenger.OPEN_CHAT" -> {
                // A missing extra reads as -1, so zero and negative ids are all dropped before
                // anything is stored.
                val chatId = intent.getLongExtra("chat_id", -1L)
                if (chatId <= 0L) return
                val title = intent.getStringExtra("chat_title")
                // Stored even when signed out; the auth and pending-chat effects consume it once
                // signed in.
                pendingChat.value = PendingChat(chatId, title)
            }
        }
    }

    /**
     * Show the activity over the lockscreen, turn the screen on and ask
     * for the keyguard to be dismissed. Uses the v27+ API on modern
     * Android, falls back to window flags for older builds.
     */
    private fun showOverLockscreen() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(android.content.Context.KEYGUARD_SERVICE) as KeyguardManager?)
                ?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    /**
     * @param id          chat to open
     * @param title       display title of the chat, may be null
     */
    data class PendingChat(val id: Long, val title: String?)
}
