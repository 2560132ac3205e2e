/*
 * Serializable wrapper that decodes a JSON object's messages array into MessageDto items.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(val messages: List<MessageDto>)
