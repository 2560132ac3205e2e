/*
 * Holds the chat currently on screen as a process-wide observable value, null when none is open.
 */
package com.solravia.messenger.notify

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class ActiveChatTracker @Inject constructor() {
    private val _activeChatId = MutableStateFlow<Long?>(null)
    val activeChatId: StateFlow<Long?> = _activeChatId.asStateFlow()

    fun setActive(chatId: Long) {
        _activeChatId.value = chatId
    }

    /**
     * Clears only if this chat is still the active one, so a closing screen can't wipe a chat that
     * another screen already set.
     */
    fun clear(chatId: Long) {
        if (_activeChatId.value == chatId) {
            _activeChatId.value = null
        }
    }
}
