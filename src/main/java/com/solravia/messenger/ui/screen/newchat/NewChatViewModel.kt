/*
 * Drives the new-chat screen through one NewChatState in a StateFlow, each call replacing it with
 * a modified copy. Queries start a debounced, cancellable user search that writes results back
 * there, while group edits accumulate until createGroup reads them. Creation calls return ids to
 * the caller, with failures becoming null.
 */
package com.solravia.messenger.ui.screen.newchat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solravia.messenger.data.remote.UserDto
import com.solravia.messenger.data.repository.ChatRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NewChatViewModel @Inject constructor(
    private val repo: ChatRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(NewChatState())
    val state: StateFlow<NewChatState> = _state.asStateFlow()

    /**
     * Only the latest search may run, because each new query cancels this job.
     */
    private var searchJob: Job? = null

    fun setMode(mode: NewChatMode) {
        _state.value = _state.value.copy(mode = mode)
    }

    fun setGroupTitle(t: String) {
        _state.value = _state.value.copy(groupTitle = t)
    }

    fun toggleGroupMember(u: UserDto) {
        val cur = _state.value.groupMembers
        // Membership is matched by id, so toggling a user whose id is already present removes it
        // instead of adding a duplicate.
        val next = if (cur.any { it.id == u.id }) cur.filterNot { it.id == u.id } else cur + u
        _state.value = _state.value.copy(groupMembers = next)
    }

    fun onQuery(q: String) {
        _state.value = _state.value.copy(query = q)
        searchJob?.cancel()
        // Queries with fewer than two characters after trimming, such as " a ", clear the results
        // and skip the search.
        if (q.trim().length < 2) {
            _state.value = _state.value.copy(results = emptyList(), isLoading = false)
            return
        }
        searchJob = viewModelScope.launch {
            delay(300) // debounce
            _state.value = _state.value.copy(isLoading = true)
            // Any search failure shows as an empty result list rather than an error.
            val users = runCatching { repo.searchUsers(q.trim()) }.getOrDefault(emptyList())
            // A search cancelled by a newer query writes nothing.
            ensureActive()
            _state.value = _state.value.copy(results = users, isLoading = false)
        }
    }

    suspend fun startChat(userId: Long): Long? =
        runCatching { repo.createDirectChat(userId) }.getOrNull()

    suspend fun createGroup(): Pair<Long, String>? {
        val s = _state.value
        val title = s.groupTitle.trim()
        // Invalid input returns null without raising the creating flag.
        if (title.isEmpty() || s.groupMembers.isEmpty()) return null
        _state.value = s.copy(creating = true)
        val id = runCatching {
            repo.createGroupChat(title, s.groupMembers.map { it.id })
        }.getOrNull()
        // Copies the current state, not the snapshot s, so title or member edits made during the
        // request are kept.
        _state.value = _state.value.copy(creating = false)
        return id?.let { it to title }
    }
}
