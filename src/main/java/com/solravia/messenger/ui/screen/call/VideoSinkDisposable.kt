package com.solravia.messenger.ui.screen.call

import androidx.compose.runtime.DisposableEffectScope

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// Detaches the renderer from the track; failures while detaching are ignored.
internal fun DisposableEffectScope.VideoSinkDisposable(renderer: SurfaceViewRenderer?, track: VideoTrack?) = onDispose {
    // If either value is null, removal is skipped. Runs when the effect leaves composition or
    // restarts.
    runCatching { renderer?.let { track?.removeSink(it) } }
}
