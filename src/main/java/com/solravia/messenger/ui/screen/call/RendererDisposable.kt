/*
 * When the effect leaves composition, releases the stored renderer and then clears the state, so a
 * later dispose finds null and skips release.
 */
package com.solravia.messenger.ui.screen.call

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import org.webrtc.SurfaceViewRenderer

internal fun DisposableEffectScope.RendererDisposable(rendererState: MutableState<SurfaceViewRenderer?>) = onDispose {
    rendererState.value?.release()
    rendererState.value = null
}
