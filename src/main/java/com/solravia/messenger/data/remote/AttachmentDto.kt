package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

/**
 * A stored attachment; kind is "image", "voice" or "file". Dimensions and duration are present
 * only where they apply.
 */
@Serializable
data class AttachmentDto(
    val id: Long,
    val kind: String,
    val mime: String,
    val size: Long,
    val width: Int? = null,
    val height: Int? = null,
    val duration_ms: Long? = null,
    val original_name: String? = null,
)
