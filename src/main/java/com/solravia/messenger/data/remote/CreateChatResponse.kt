/*
 * Decodes a reply holding one id, read from the chat_id key.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable data class CreateChatResponse(val chat_id: Long)
