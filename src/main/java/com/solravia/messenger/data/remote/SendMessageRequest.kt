/*
 * Holds the JSON request for sending a message; every field defaults to empty or null, so callers
 * fill only the plain body, attachment_id or ciphertext-related fields they use.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val body: String = "",
    val attachment_id: Long? = null,
    val ciphertext: String? = null,
    val nonce: String? = null,
    val recipients: Map<String, RecipientPayloadDto>? = null,
    val att_key_ct: String? = null,
    val att_key_nonce: String? = null,
)
