package com.solravia.messenger.data.repository

/** Metadata describing an attachment. */
data class AttachmentInfo(
    val id: Long,
    val kind: String,
    val mime: String,
    val size: Long,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    val originalName: String?,
)
