/*
 * Serializable wrapper that carries one MessageDto under the JSON key message.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(val message: MessageDto)
