/*
 * Exposes the repository's chat list and the socket's connection state to the chats screen, and
 * starts refresh and delete work in viewModelScope so it is cancelled when the ViewModel is
 * cleared.
 */
package com.solravia.messenger.ui.screen.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solravia.messenger.data.media.MediaRepository
import com.solravia.messenger.data.remote.WsClient
import com.solravia.messenger.data.remote.WsConnectionState
import com.solravia.messenger.data.repository.ChatRepository
import com.solravia.messenger.data.repository.ChatSummary
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatsViewModel @Inject constructor(
    private val repo: ChatRepository,
    private val ws: WsClient,
    private val media: MediaRepository,
) : ViewModel() {

    /**
     * The repository flow is collected only while the UI subscribes, and kept for 5 seconds after
     * the last subscriber leaves; the value is an empty list until the first emission.
     */
    val chats: StateFlow<List<ChatSummary>> =
        repo.observeChats().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val wsState: StateFlow<WsConnectionState> = ws.state

    /**
     * Any refresh failure is swallowed by runCatching.
     */
    fun refresh() = viewModelScope.launch { runCatching { repo.refreshChats() } }

    fun deleteChat(id: Long) = viewModelScope.launch { repo.deleteChat(id) }

    /** URL of the avatar file, or null if none set. */
    fun avatarUrl(id: Long?): String? = id?.let { media.fileUrl(it) }

    /**
     * Runs once per instance: it connects the socket, then starts the first refresh.
     */
    init {
        ws.connect()
        refresh()
    }
}
