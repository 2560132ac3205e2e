/*
 * Serializable wrapper that maps a JSON object's "members" array to UserDto entries.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatMembersResponse(
    val members: List<UserDto>,
)
