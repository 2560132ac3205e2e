package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

/**
 * The snake_case property name is the JSON key as sent.
 */
@Serializable
data class AddMemberRequest(val user_id: Long)
