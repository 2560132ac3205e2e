package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

/**
 * Reply to an upload: the stored attachment under "attachment".
 */
@Serializable
data class AttachmentResponse(val attachment: AttachmentDto)
