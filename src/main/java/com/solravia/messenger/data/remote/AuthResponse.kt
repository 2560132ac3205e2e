/*
 * Serializable reply that pairs a user DTO with a token string.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val user: UserDto,
    val token: String,
)
