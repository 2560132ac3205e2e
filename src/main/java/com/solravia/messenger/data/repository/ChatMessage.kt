package com.solravia.messenger.data.repository

/**
 * Repository-layer representation of a chat message.
 */
data class ChatMessage(
    val id: Long,
    val chatId: Long,
    val senderId: Long,
    val body: String,
    val createdAt: Long,
    val isOutgoing: Boolean,
    val attachment: AttachmentInfo?,
    val isEncrypted: Boolean,
    val deliveredAt: Long?,
    val readAt: Long?,
    val attKeyCt: String?,
    val attKeyNonce: String?,
) {
    /** True when this message has an attachment together with its key ciphertext and nonce. */
    val hasEncryptedAttachment: Boolean
        get() = attachment != null && attKeyCt != null && attKeyNonce != null
}
