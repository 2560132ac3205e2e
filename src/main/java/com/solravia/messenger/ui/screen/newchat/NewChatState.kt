/*
 * Immutable snapshot of the new-chat screen: search text and hits, chosen mode, and the group
 * draft being built.
 */
package com.solravia.messenger.ui.screen.newchat

import com.solravia.messenger.data.remote.UserDto

data class NewChatState(
    val query: String = "",
    val results: List<UserDto> = emptyList(),
    val isLoading: Boolean = false,
    val mode: NewChatMode = NewChatMode.Direct,
    val groupTitle: String = "",
    val groupMembers: List<UserDto> = emptyList(),
    val creating: Boolean = false,
)
