package com.solravia.messenger

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.solravia.messenger.ui.screen.auth.AuthViewModel
import com.solravia.messenger.ui.screen.auth.LoginScreen
import com.solravia.messenger.ui.screen.auth.RegisterScreen
import com.solravia.messenger.ui.screen.call.CallOverlay
import com.solravia.messenger.ui.screen.chatdetail.ChatDetailScreen
import com.solravia.messenger.ui.screen.chats.ChatsScreen
import com.solravia.messenger.ui.screen.members.MembersScreen
import com.solravia.messenger.ui.screen.newchat.NewChatScreen
import com.solravia.messenger.ui.screen.search.SearchScreen
import com.solravia.messenger.ui.screen.settings.SettingsScreen
import com.solravia.messenger.ui.screen.update.UpdateDialog

/**
 * The app's navigation graph. The auth status and the pending deep link drive navigation through
 * [authRouteEffect] and [pendingChatEffect]; the update dialog and the call overlay sit above
 * every screen.
 */
@Composable
internal fun MainContent(activity: MainActivity) {
    val nav = rememberNavController()
    // One AuthViewModel for the activity: its status routes the app, its forms back both
    // sign-in screens, and settings signs out through it.
    val authVm: AuthViewModel = hiltViewModel()
    val status = authVm.status.collectAsStateWithLifecycle()
    val pending = activity.pendingChat.collectAsStateWithLifecycle()
    val update = activity.updateVm.state.collectAsStateWithLifecycle()

    LaunchedEffect(status.value) { authRouteEffect(activity, nav, status) }
    // Keyed on the pending chat only: on a status change authRouteEffect drains it.
    LaunchedEffect(pending.value) { pendingChatEffect(activity, nav, pending, status) }

    val openChat = { id: Long, title: String -> nav.navigate("chats/$id?title=${Uri.encode(title)}") }
    Box(Modifier.fillMaxSize()) {
        NavHost(navController = nav, startDestination = "auth/login") {
            composable("auth/login") { LoginScreen(onRegister = OpenRegisterAction(nav), vm = authVm) }
            composable("auth/register") { RegisterScreen(onBack = { nav.popBackStack() }, vm = authVm) }
            composable("chats") {
                ChatsScreen(
                    onSettings = { nav.navigate("settings") },
                    onNewChat = { nav.navigate("newchat") },
                    onSearch = { nav.navigate("search") },
                    onOpenChat = openChat,
                )
            }
            composable(
                "chats/{chatId}?title={title}",
                arguments = listOf(navArgument("title") { type = NavType.StringType; defaultValue = "" }),
            ) { entry ->
                val chatId = entry.arguments?.getString("chatId")
                ChatDetailScreen(
                    title = entry.arguments?.getString("title").orEmpty(),
                    onBack = { nav.popBackStack() },
                    onOpenMembers = { nav.navigate("chats/$chatId/members") },
                )
            }
            composable("chats/{chatId}/members") { MembersScreen(onBack = { nav.popBackStack() }) }
            composable("settings") { SettingsScreen(onBack = { nav.popBackStack() }, onSignOut = authVm::signOut) }
            composable("newchat") {
                NewChatScreen(
                    onBack = { nav.popBackStack() },
                    // The new chat replaces the new-chat screen, so Back returns to the list.
                    onOpenChat = { id, title ->
                        nav.popBackStack()
                        openChat(id, title)
                    },
                )
            }
            composable("search") { SearchScreen(onBack = { nav.popBackStack() }, onOpenChat = openChat) }
        }
        UpdateDialog(update.value, activity.updateVm::onAction)
        CallOverlay()
    }
}
