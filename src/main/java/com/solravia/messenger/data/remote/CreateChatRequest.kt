/*
 * Serializable body carrying one user id under the JSON key with_user_id.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable data class CreateChatRequest(val with_user_id: Long)
