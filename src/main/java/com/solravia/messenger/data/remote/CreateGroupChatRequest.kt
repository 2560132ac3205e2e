/*
 * Serializable body pairing a title with the ids of its members.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupChatRequest(
    val title: String,
    val member_ids: List<Long>,
)
