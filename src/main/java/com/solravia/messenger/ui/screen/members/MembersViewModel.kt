/*
 * Keeps one chat's member list and a list of users who could be added, both in a single
 * MembersState flow. Construction reads the chat id and starts a refresh. search fills candidates,
 * while add and remove call the repository and refresh on success. Every failure goes through
 * fail, which clears loading and sets error. Both refresh and search filter candidates by id
 * against members, so a user never shows in both lists.
 */
package com.solravia.messenger.ui.screen.members

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.repository.ChatRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MembersViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: ChatRepository,
    private val tokenStore: TokenStore,
) : ViewModel() {

    /** The "chatId" route argument; a missing or non-numeric one gives 0L. */
    val chatId: Long = savedState.get<String>("chatId")?.toLongOrNull() ?: 0L

    /**
     * currentUserId is read from the token store once, when the view model is built.
     */
    private val _state = MutableStateFlow(MembersState(currentUserId = tokenStore.userId))
    val state: StateFlow<MembersState> = _state.asStateFlow()

    /**
     * The job of the latest search. search keeps it so the next query can cancel it.
     */
    private var searchJob: Job? = null

    init {
        // Property initializers run before init in declaration order, so chatId is already parsed
        // when this first load starts.
        refresh()
    }

    /** Reloads the member list and drops candidates that have become members. */
    fun refresh(): Job = viewModelScope.launch {
        // loading is raised before the call. The success copy below clears it, and so does fail.
        _state.update { it.copy(loading = true) }
        runCatching { repo.members(chatId) }
            .onSuccess { members ->
                _state.update { s ->
                    s.copy(
                        members = members,
                        candidates = s.candidates.filterNot { c -> members.any { it.id == c.id } },
                        loading = false,
                        error = null,
                    )
                }
            }
            .onFailure(::fail)
    }

    fun search(q: String) {
        // Cancelling the previous search lets only the newest query write candidates.
        searchJob?.cancel()
        val query = q.trim()
        // The previous job is cancelled before this check, so a short query also stops a pending
        // longer one from writing results later. For example, " a " trims to "a", which clears
        // candidates without calling the repository.
        if (query.length < 2) {
            _state.update { it.copy(candidates = emptyList()) }
            return
        }
        // Inside update, s is the state when results arrive, so members added meanwhile are still
        // filtered out.
        searchJob = viewModelScope.launch {
            runCatching { repo.searchUsers(query) }
                .onSuccess { users ->
                    _state.update { s -> s.copy(candidates = users.filterNot { u -> s.members.any { it.id == u.id } }) }
                }
                .onFailure(::fail)
        }
    }

    /**
     * refresh launches its own coroutine in viewModelScope, so the returned Job completes without
     * waiting for the reload.
     */
    fun add(userId: Long): Job = viewModelScope.launch {
        runCatching { repo.addMember(chatId, userId) }.onSuccess { refresh() }.onFailure(::fail)
    }

    /**
     * Same flow as add: a successful removal triggers a separate refresh job.
     */
    fun remove(userId: Long): Job = viewModelScope.launch {
        runCatching { repo.removeMember(chatId, userId) }.onSuccess { refresh() }.onFailure(::fail)
    }

    // A failure without a message still shows something, so the error is never silently null.
    private fun fail(e: Throwable) {
        // loading is cleared here as well, so a failed refresh does not leave the spinner running.
        _state.update { it.copy(loading = false, error = e.message ?: e.toString()) }
    }
}
