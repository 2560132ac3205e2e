/*
 * Serializable pair of ct and nonce strings, both required because neither has a default.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecipientPayloadDto(
    val ct: String,
    val nonce: String
)
