/*
 * Shows the chat list with a live socket-state dot, pull-to-refresh and per-row deletion.
 * ChatsScreen reads the view model's chat list and connection state as lifecycle-aware state and
 * renders either an empty-state message or a keyed lazy list of ChatRow items. Navigation goes out
 * through the caller's callbacks. Each row asks the view model for its avatar URL, formats its
 * timestamp with formatRelative, and calls the view model's delete only after the user confirms in
 * a dialog. A pull puts the refresh state into refreshing; the screen then waits for the view
 * model's refresh job and clears the indicator.
 */
package com.solravia.messenger.ui.screen.chats

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solravia.messenger.data.remote.WsConnectionState
import com.solravia.messenger.data.repository.ChatSummary
import com.solravia.messenger.ui.component.Avatar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    onSettings: () -> Unit,
    onNewChat: () -> Unit,
    onSearch: () -> Unit,
    onOpenChat: (Long, String) -> Unit,
    vm: ChatsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // list and socket flows are not consumed while the screen is in the background.
    val chats by vm.chats.collectAsStateWithLifecycle()
    val ws by vm.wsState.collectAsStateWithLifecycle()
    val pull = rememberPullToRefreshState()
    if (pull.isRefreshing) {
        // The effect exists only while isRefreshing is true, and its constant key starts it once
        // per pull. Calling join keeps the spinner visible until the refresh job finishes; without
        // it, endRefresh would run at once and hide the indicator before new data arrived.
        LaunchedEffect(true) { vm.refresh().join(); pull.endRefresh() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Messages", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.width(12.dp))
                        // The dot changes colour whenever the view model's socket state emits,
                        // because ws is read as state.
                        WsDot(ws)
                    }
                },
                actions = {
                    IconButton(onClick = onSearch) { Icon(Icons.Outlined.Search, contentDescription = "Search") }
                    IconButton(onClick = onSettings) { Icon(Icons.Outlined.Settings, contentDescription = "Settings") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewChat) {
                Icon(Icons.Outlined.Edit, contentDescription = "New chat")
            }
        },
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .nestedScroll(pull.nestedScrollConnection),
        ) {
            // An empty list replaces the whole LazyColumn with a centred hint, so no rows are
            // composed.
            if (chats.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No chats yet — tap the pencil to start one.", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                    // Keying by chat id ties each row's remembered state, such as an open delete
                    // confirmation, to that chat. Without the key, the state would stay at a list
                    // position and could end up on a different chat when the list reorders.
                    items(chats, key = { it.id }) { chat ->
                        ChatRow(
                            chat = chat,
                            avatarUrl = vm.avatarUrl(chat.avatarAttachmentId),
                            onClick = { onOpenChat(chat.id, chat.title) },
                            onDelete = { vm.deleteChat(chat.id) },
                        )
                    }
                }
            }
            // The container is drawn last so it sits above the list, and the Box's nestedScroll
            // connection lets overscroll at the top of the list drive it.
            PullToRefreshContainer(state = pull, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

/** One chat in the list; deleting asks for confirmation first. */
@Composable
private fun ChatRow(chat: ChatSummary, avatarUrl: String?, onClick: () -> Unit, onDelete: () -> Unit) {
    // remember, not rememberSaveable: an open confirmation is lost when the activity is recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(chat.title, avatarUrl, 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    chat.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // A non-positive updatedAt gives an empty label, so the title keeps the row's full
                // width.
                Text(formatRelative(chat.updatedAt, LocalContext.current), style = MaterialTheme.typography.labelSmall)
            }
            Text(
                chat.preview.orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trash button only raises the confirmation. The row's own click, which opens the
        // chat, is a separate handler.
        IconButton(onClick = { confirmDelete = true }) {
            Icon(Icons.Outlined.Delete, contentDescription = "Delete chat")
        }
    }
    if (confirmDelete) {
        // Both buttons and an outside tap clear the flag. Confirm clears it before calling
        // onDelete, so the dialog closes even if the row then leaves the list.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete chat?") },
        )
    }
}

@Composable
private fun WsDot(state: WsConnectionState) {
    // The when has no else branch. If WsConnectionState is an enum or sealed type, any new state
    // must get a colour here or the code won't compile.
    val color = when (state) {
        WsConnectionState.Connected -> Color(0xFF34C759)
        WsConnectionState.Connecting -> Color(0xFFFFCC00)
        WsConnectionState.Disconnected -> Color(0xFF8E8E93)
    }
    Box(
        Modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(color),
    )
}

/**
 * The format is chosen by elapsed milliseconds, not calendar days. For example, a timestamp 3
 * hours old shows only the time, one 3 days old shows the weekday, and one 10 days old shows the
 * date without the year. A message from 23 hours ago, on the previous day, still shows only its
 * time. A timestamp in the future gives a negative difference and also falls into the time-only
 * case.
 */
private fun formatRelative(ts: Long, ctx: Context): String {
    if (ts <= 0L) return ""
    val now = System.currentTimeMillis()
    val flags = when {
        now - ts < DateUtils.DAY_IN_MILLIS -> DateUtils.FORMAT_SHOW_TIME
        now - ts < DateUtils.WEEK_IN_MILLIS -> DateUtils.FORMAT_SHOW_WEEKDAY
        else -> DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
    }
    // The context decides 12- or 24-hour time; formatting a time without one throws.
    return DateUtils.formatDateTime(ctx, ts, flags)
}
