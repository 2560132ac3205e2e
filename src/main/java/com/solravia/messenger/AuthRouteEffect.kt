package com.solravia.messenger

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.solravia.messenger.data.repository.AuthStatus

/**
 * Side effect run whenever the auth status changes:
 *   - on Signed-In: start the sync service, and if there is a pending
 *     deep-link ([MainActivity.pendingChat]) navigate into the chats root
 *     first so the back stack is sane, then push the chat over it
 *   - on Signed-Out: make sure the sync service is stopped and bounce
 *     back to the login screen
 *   - on Loading: do nothing
 */
internal fun authRouteEffect(
    activity: MainActivity,
    nav: NavHostController,
    statusState: State<AuthStatus>,
) {
    val status = statusState.value
    when (status) {
        is AuthStatus.SignedIn -> {
            activity.startSyncService()
            // Drain pending deep-link.
            val pending = activity.pendingChat.value
            if (pending != null) {
                // Cleared before navigating so pendingChatEffect cannot push the same chat a
                // second time.
                activity.pendingChat.value = null
                // popUpTo(0) inclusive empties the whole back stack, leaving chats as the only
                // root.
                nav.navigate("chats") { popUpTo(0) { inclusive = true } }
                // A null title becomes "" and is URL-encoded so spaces, & or ? cannot break the
                // route.
                val titleArg = pending.title ?: ""
                nav.navigate(
                    "chats/${pending.id}" +
                    "?title=${android.net.Uri.encode(titleArg)}",
                )
            } else {
                nav.navigate("chats") { popUpTo(0) { inclusive = true } }
            }
        }
        is AuthStatus.SignedOut -> {
            activity.stopSyncService()
            // Clears the stack so Back cannot return to signed-in screens.
            nav.navigate("auth/login") { popUpTo(0) { inclusive = true } }
        }
        AuthStatus.Loading -> { /* nothing */ }
    }
}
