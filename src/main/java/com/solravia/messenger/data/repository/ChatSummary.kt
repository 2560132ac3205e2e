/*
 * Holds the chat list fields derived from a stored chat row.
 */
package com.solravia.messenger.data.repository

data class ChatSummary(
    val id: Long,
    val title: String,
    val preview: String?,
    val updatedAt: Long,
    val avatarAttachmentId: Long?,
    val peerUserId: Long?
)
