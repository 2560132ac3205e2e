/*
 * Maps each emitted list of message rows to domain messages and passes it on, giving one output
 * list per input list.
 */
package com.solravia.messenger.data.repository

import com.solravia.messenger.data.local.MessageEntity
import kotlinx.coroutines.flow.FlowCollector

class ChatMessageFlowCollector(
    private val downstream: FlowCollector<List<ChatMessage>>,
    private val repository: ChatRepository,
    private val currentUserId: Long
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        downstream.emit(
            value.map {
                // Keeps input order and size, so an empty list is forwarded as an empty list.
                repository.toDomain(
                    it,
                    currentUserId
                )
            }
        )
    }
}
