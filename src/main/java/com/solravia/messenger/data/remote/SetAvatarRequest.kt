/*
 * Serializable request body holding one attachment id under the JSON key attachment_id.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SetAvatarRequest(val attachment_id: Long)
