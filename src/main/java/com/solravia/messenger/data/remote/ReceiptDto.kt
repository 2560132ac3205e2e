/*
 * Serializable receipt for one message; delivered_at and read_at decode as null when absent.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptDto(
    val message_id: Long,
    val delivered_at: Long? = null,
    val read_at: Long? = null
)
