/*
 * A callback that hides the fingerprint by writing false to the shared showFingerprint state.
 */
package com.solravia.messenger.ui.screen.chatdetail

import androidx.compose.runtime.MutableState

internal class HideFingerprintAction(
    private val showFingerprint: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showFingerprint.value = false
    }
}
