/*
 * Immutable members-screen state; since every field has a default, MembersState() is an empty,
 * idle state with no error.
 */
package com.solravia.messenger.ui.screen.members

import com.solravia.messenger.data.remote.UserDto

data class MembersState(
    val members: List<UserDto> = emptyList(),
    val candidates: List<UserDto> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val currentUserId: Long = 0L,
)
