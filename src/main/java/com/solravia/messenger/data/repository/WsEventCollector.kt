package com.solravia.messenger.data.repository

import com.solravia.messenger.data.remote.WsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class WsEventCollector(
    private val repository: ChatRepository,
    private val scope: CoroutineScope
) : FlowCollector<WsEvent> {
    override suspend fun emit(value: WsEvent) {
        when (value) {
            is WsEvent.Message -> {
                val chat = repository.chatDao.byId(value.message.chat_id)
                // An unknown chat id triggers a chat refresh. A failed refresh is swallowed, so
                // the message is still stored below.
                if (chat == null) {
                    runCatching { repository.refreshChats() }
                }
                repository.messageDao.upsert(repository.decode(value.message))
                // Only messages from others are acked and may play a sound. Echoes of our own
                // sends refresh the chat list instead.
                if (value.message.sender_id != repository.tokenStore.userId) {
                    repository.ws.sendAck(value.message.id)
                    if (repository.activeChat.activeChatId.value == value.message.chat_id) {
                        repository.sounds.playReceived()
                    }
                } else {
                    runCatching { repository.refreshChats() }
                }
            }
            is WsEvent.Receipts -> value.items.forEach {
                repository.messageDao.updateReceipt(it.message_id, it.delivered_at, it.read_at)
            }
            else -> Unit
        }
    }
}
