/*
 * Models the update prompt's lifecycle states; each non-hidden state carries the manifest it
 * concerns, so the UI can still describe that version.
 */
package com.solravia.messenger.update

sealed interface UpdateState {
    data object Hidden : UpdateState
    data class Available(val manifest: VersionManifest) : UpdateState
    data class Downloading(val manifest: VersionManifest, val progress: Float) : UpdateState
    data class ReadyToInstall(val manifest: VersionManifest, val downloadId: Long) : UpdateState
    /**
     * The manifest is nullable here, so a failure can be reported without a known version.
     */
    data class Failed(val manifest: VersionManifest?, val reason: String) : UpdateState
}
