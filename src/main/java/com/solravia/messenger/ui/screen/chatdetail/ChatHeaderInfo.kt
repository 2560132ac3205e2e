/*
 * Chat header data with optional avatar id and name, and a group flag.
 */
package com.solravia.messenger.ui.screen.chatdetail

data class ChatHeaderInfo(
    val avatarAttachmentId: Long? = null,
    val displayName: String? = null,
    val isGroup: Boolean = false,
)
