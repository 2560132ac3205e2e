/*
 * Converts each emitted list of chat rows into summaries and forwards it.
 */
package com.solravia.messenger.data.repository

import com.solravia.messenger.data.local.ChatEntity
import kotlinx.coroutines.flow.FlowCollector

class ChatSummaryFlowCollector(
    private val downstream: FlowCollector<List<ChatSummary>>
) : FlowCollector<List<ChatEntity>> {
    override suspend fun emit(value: List<ChatEntity>) {
        downstream.emit(
            value.map {
                ChatSummary(
                    id = it.id,
                    title = it.title ?: it.peerDisplayName ?: "Chat #${it.id}",
                    preview = it.lastMessagePreview,
                    updatedAt = it.lastMessageAt ?: it.createdAt,
                    avatarAttachmentId = it.peerAvatarAttachmentId,
                    peerUserId = it.peerUserId
                )
            }
        )
    }
}
