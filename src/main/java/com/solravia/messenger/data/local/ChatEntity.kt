package com.solravia.messenger.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per chat as the server lists it. Groups have a title; DMs have title null and the
 * other member in the peer fields.
 */
@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: Long,
    val title: String?,
    val isGroup: Boolean,
    val createdAt: Long,
    val lastMessagePreview: String? = null,
    val lastMessageAt: Long? = null,
    val peerUserId: Long? = null,
    val peerDisplayName: String? = null,
    val peerAvatarAttachmentId: Long? = null,
)
