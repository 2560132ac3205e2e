/*
 * Adapts a flow of stored chat rows into a flow of chat summaries, mapping each emitted list while
 * collected.
 */
package com.solravia.messenger.data.repository

import com.solravia.messenger.data.local.ChatEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatSummaryFlow(
    private val upstream: Flow<List<ChatEntity>>
) : Flow<List<ChatSummary>> {
    override suspend fun collect(collector: FlowCollector<List<ChatSummary>>) {
        upstream.collect(ChatSummaryFlowCollector(collector))
    }
}
