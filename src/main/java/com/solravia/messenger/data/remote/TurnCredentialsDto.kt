/*
 * Serializable holder for TURN username, credential, server URL list and a ttl number.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TurnCredentialsDto(
    val ttl: Long,
    val username: String,
    val credential: String,
    val urls: List<String>,
)
