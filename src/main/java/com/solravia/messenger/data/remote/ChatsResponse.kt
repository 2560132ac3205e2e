/*
 * Serializable wrapper that maps a JSON object's "chats" array to ChatDto entries.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatsResponse(
    val chats: List<ChatDto>,
)
