package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

/**
 * The signed-in user as the server knows it, nested under "user".
 */
@Serializable
data class MeResponse(val user: UserDto)
