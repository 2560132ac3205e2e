package com.solravia.messenger.ui.screen.chatdetail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import com.solravia.messenger.data.repository.ChatMessage
import kotlinx.coroutines.CoroutineScope

internal class MessageListContent(
    private val messages: State<List<ChatMessage>>,
    private val vm: ChatDetailViewModel,
    private val playingId: State<Long?>,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once, so the key and content lambdas index the same snapshot.
        val items = messages.value
        // Message ids are the item keys and must be unique within the list, because Compose
        // rejects duplicate keys; contentType null puts all bubbles in one type.
        lazyColumn.items(
            count = items.size,
            key = { index -> items[index].id },
            contentType = { null },
        ) { index ->
            val m = items[index]
            MessageBubble(
                message = m,
                onReply = chatDetailReplyCallback(vm),
                onForward = chatDetailForwardCallback(vm, m),
                playing = playingId.value,
                onPlayAudio = chatDetailPlayAudioCallback(vm),
                onCopy = CopyTextAction(clipboard, scope, snackbarHost),
            )
        }
    }
}
