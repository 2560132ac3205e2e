/*
 * Encryption availability flag and the peer's fingerprint, which defaults to null.
 */
package com.solravia.messenger.ui.screen.chatdetail

data class EncryptionInfo(
    val available: Boolean = false,
    val peerFingerprint: String? = null,
)
