/*
 * Holds one message record for kotlinx.serialization, with chat and sender ids, text, an optional
 * attachment, cipher fields and delivery and read times.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

/**
 * Input missing id, chat_id, sender_id or created_at fails to decode; other absent keys take their
 * defaults.
 */
@Serializable
data class MessageDto(
    val id: Long,
    val chat_id: Long,
    val sender_id: Long,
    val body: String = "",
    val created_at: Long,
    val attachment: AttachmentDto? = null,
    val ciphertext: String? = null,
    val nonce: String? = null,
    val is_encrypted: Int = 0,
    val delivered_at: Long? = null,
    val read_at: Long? = null,
    val att_key_ct: String? = null,
    val att_key_nonce: String? = null,
)
