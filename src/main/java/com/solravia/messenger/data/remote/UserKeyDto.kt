/*
 * Serializable record carrying a user_id with its identity_x25519 string and updated_at value.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UserKeyDto(
    val user_id: Long,
    val identity_x25519: String,
    val updated_at: Long
)
