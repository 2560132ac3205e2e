/*
 * User record decoded by kotlinx.serialization; if avatar_attachment_id or created_at is missing
 * from the input, it decodes as null or 0.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Long,
    val email: String,
    val display_name: String,
    val avatar_attachment_id: Long? = null,
    val created_at: Long = 0L,
)
