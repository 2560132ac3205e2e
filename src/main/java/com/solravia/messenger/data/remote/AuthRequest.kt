/*
 * Serializable request body with email, password and an optional display name that defaults to
 * null.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val email: String,
    val password: String,
    val display_name: String? = null,
)
