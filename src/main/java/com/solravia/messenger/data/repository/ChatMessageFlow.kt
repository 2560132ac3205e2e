/*
 * Adapts a flow of stored message rows into a flow of domain chat messages for one user.
 */
package com.solravia.messenger.data.repository

import com.solravia.messenger.data.local.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMessageFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val repository: ChatRepository,
    private val currentUserId: Long
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        // Mapping runs only while collected, and each collection wraps the caller's collector
        // anew.
        upstream.collect(ChatMessageFlowCollector(collector, repository, currentUserId))
    }
}
