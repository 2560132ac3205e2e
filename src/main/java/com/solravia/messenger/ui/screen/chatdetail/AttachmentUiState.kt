/*
 * Attachment status with upload and recording flags and an optional error.
 */
package com.solravia.messenger.ui.screen.chatdetail

data class AttachmentUiState(
    val uploading: Boolean = false,
    val recording: Boolean = false,
    val error: String? = null,
)
