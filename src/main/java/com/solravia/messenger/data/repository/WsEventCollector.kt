/*
 * Applies incoming socket events to local storage. New messages are saved and update their chat's
 * preview and time, receipts update delivery and read times, and other events are ignored.
 */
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
                // An unknown chat triggers a chat list refresh first, and a failed refresh is
                // swallowed so the message is still stored.
                val chat = repository.chatDao.byId(value.message.chat_id)
                if (chat == null) {
                    runCatching { repository.refreshChats() }
                }
                val m = value.message
                // The message is written before the chat's preview and time are updated, and
                // before any acknowledgement is sent.
                repository.messageDao.upsert(repository.decode(m))
                // The encrypted flag arrives as an int, and 1 means encrypted.
                repository.chatDao.touchLast(
                    id = m.chat_id,
                    preview = repository.previewFor(m.body, m.is_encrypted == 1, m.attachment?.kind),
                    at = m.created_at,
                )
                // Only messages from others are acked and play a sound: the received tone in the
                // open chat, the incoming one elsewhere. Echoes of our own sends refresh the chat
                // list instead.
                if (m.sender_id != repository.tokenStore.userId) {
                    repository.ws.sendAck(m.id)
                    if (repository.activeChat.activeChatId.value == m.chat_id) {
                        repository.sounds.playReceived()
                    } else {
                        repository.sounds.playIncoming()
                    }
                } else {
                    runCatching { repository.refreshChats() }
                }
            }
            is WsEvent.Receipts -> value.items.forEach {
                // Each receipt item is passed to the DAO with its message id and both times.
                repository.messageDao.updateReceipt(it.message_id, it.delivered_at, it.read_at)
            }
            else -> Unit
        }
    }
}
