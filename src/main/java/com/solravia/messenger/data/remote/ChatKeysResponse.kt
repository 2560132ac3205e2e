/*
 * Serializable wrapper that maps a JSON object's "keys" array to UserKeyDto entries.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatKeysResponse(
    val keys: List<UserKeyDto>,
)
