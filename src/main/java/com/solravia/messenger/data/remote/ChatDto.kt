/*
 * Holds one chat record decoded by kotlinx.serialization; only id and created_at lack defaults, so
 * every other key may be absent.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

/**
 * Flags such as is_group arrive as integers, not booleans.
 */
@Serializable
data class ChatDto(
    val id: Long,
    val title: String? = null,
    val is_group: Int = 0,
    val created_at: Long,
    val last_message: String? = null,
    val last_message_at: Long? = null,
    val last_is_encrypted: Int? = null,
    val last_attachment_kind: String? = null,
    val peer_user_id: Long? = null,
    val peer_display_name: String? = null,
    val peer_avatar_attachment_id: Long? = null,
)
