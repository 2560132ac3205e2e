package com.solravia.messenger

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.solravia.messenger.data.repository.AuthStatus

/**
 * Watch for a pending deep-link. If the user is signed in, push the
 * requested chat. Otherwise we wait — the auth route side effect will
 * handle drainage on the next status change.
 */
internal fun pendingChatEffect(
    activity: MainActivity,
    nav: NavHostController,
    pendingState: State<MainActivity.PendingChat?>,
    statusState: State<AuthStatus>,
) {
    val pending = pendingState.value ?: return
    val status = statusState.value
    if (status !is AuthStatus.SignedIn) return
    // Cleared before navigating so the next recomposition does not push the chat again.
    activity.pendingChat.value = null
    val titleArg = pending.title ?: ""
    // Pushed over the current stack, with no reset to the chats root.
    nav.navigate(
        "chats/${pending.id}" +
        "?title=${android.net.Uri.encode(titleArg)}",
    )
}
