/*
 * Renders the call screen for whatever CallState the view model emits: accept and decline for
 * Incoming, a hang-up button for Outgoing, video panes with a running timer and controls for
 * Active, and a short reason screen for Ended. Each layout goes through CallLayout for the peer
 * label and status, and through CallButton or ToggleButton for the round buttons, whose clicks go
 * straight to view model methods. ActiveCall keeps its own clock state to tick the duration, and
 * each VideoPane owns one SurfaceViewRenderer built on the view model's shared EglBase.
 */
package com.solravia.messenger.ui.screen.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solravia.messenger.call.CallState
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// How long the Ended screen stays up before the overlay hides itself.
private const val ENDED_VISIBLE_MS = 2_000L

/**
 * Fixed colours rather than theme colours, since the overlay always draws on its own dark surface.
 */
private val AcceptGreen = Color(0xFF34C759)
private val HangupRed = Color(0xFFFF3B30)
/**
 * Translucent white reads as grey on the dark surface; it marks switched-off toggles and the
 * camera switch.
 */
private val ButtonGrey = Color.White.copy(alpha = 0.18f)

/**
 * Full-screen call UI drawn above every screen. It draws nothing while Idle. CallManager never
 * goes back to Idle after Ended, so the overlay hides itself ENDED_VISIBLE_MS after Ended and
 * stays hidden until the state changes again.
 */
@Composable
fun CallOverlay(vm: CallViewModel = hiltViewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on the state, so every new state starts visible again.
    var hidden by remember(state) { mutableStateOf(false) }
    // The effect is keyed on the Ended value itself, so a new Ended with another reason restarts
    // the two-second wait, and leaving Ended cancels the wait because the effect leaves
    // composition.
    if (state is CallState.Ended) {
        LaunchedEffect(state) {
            delay(ENDED_VISIBLE_MS)
            hidden = true
        }
    }
    // Returning here emits nothing at all, so while Idle or hidden the screen underneath receives
    // every touch.
    if (state is CallState.Idle || hidden) return

    // The opaque Surface also keeps touches from reaching the screen underneath.
    Surface(Modifier.fillMaxSize(), color = Color(0xFF1C1C1E), contentColor = Color.White) {
        // s is a local copy of the delegated state, which is what lets each branch smart-cast it.
        when (val s = state) {
            is CallState.Incoming -> CallLayout(
                peerId = s.peerId,
                status = if (s.video) "Входящий видеозвонок" else "Входящий звонок",
            ) {
                CallButton(onClick = vm::decline, container = HangupRed) {
                    Icon(Icons.Filled.CallEnd, contentDescription = "Decline")
                }
                // The accept icon shows a camera for video calls, so the user sees which kind of
                // call they answer.
                CallButton(onClick = vm::accept, container = AcceptGreen) {
                    Icon(if (s.video) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = "Accept")
                }
            }
            is CallState.Outgoing -> CallLayout(
                peerId = s.peerId,
                status = if (s.video) "Video calling…" else "Calling…",
            ) {
                CallButton(onClick = vm::hangup, container = HangupRed) {
                    Icon(Icons.Filled.CallEnd, contentDescription = "Hang up")
                }
            }
            is CallState.Active -> ActiveCall(s, vm)
            is CallState.Ended -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Call ended", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(8.dp))
                // The reason is shown as CallState supplies it, dimmed to 70% white like the other
                // status lines.
                Text(s.reason, style = MaterialTheme.typography.bodyLarge, color = Color.White.copy(alpha = 0.7f))
            }
            // Idle has already returned above; this branch only keeps the when covering every
            // state.
            CallState.Idle -> {}
        }
    }
}

@Composable
private fun ActiveCall(s: CallState.Active, vm: CallViewModel) {
    // Either track may be null; VideoPane then adds no sink and its renderer stays empty.
    val local by vm.localVideo.collectAsStateWithLifecycle()
    val remote by vm.remoteVideo.collectAsStateWithLifecycle()
    // Read from the wall clock because the code below subtracts startedAt from it directly.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(s.startedAt) {
        // Runs until startedAt changes or ActiveCall leaves composition, either of which cancels
        // the effect.
        while (true) {
            // Example: 3_400 ms after startedAt the delay is 600 ms, waking at the 4 s mark; 300
            // ms before startedAt, mod gives 700 and the delay is 300 ms.
            now = System.currentTimeMillis()
            // Wakes on the next whole second since startedAt, so the counter steps evenly.
            delay(1_000L - (now - s.startedAt).mod(1_000L))
        }
    }
    // Clamped at zero so the timer reads 0:00 instead of a negative value when startedAt is ahead
    // of this clock.
    val seconds = ((now - s.startedAt) / 1_000L).coerceAtLeast(0L)

    Box(Modifier.fillMaxSize()) {
        // Audio calls draw no video panes, only the controls on the dark surface.
        if (s.video) {
            // The remote pane is added first, so the local preview and the controls are drawn on
            // top of it in the Box.
            VideoPane(remote, vm.eglBase, mirror = false, Modifier.fillMaxSize())
            // The local preview is mirrored, as users expect from a selfie view.
            VideoPane(
                local,
                vm.eglBase,
                mirror = true,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(width = 108.dp, height = 144.dp)
                    .clip(RoundedCornerShape(12.dp)),
            )
        }
        // 125 seconds shows as 2:05; minutes never roll over into hours, so 3_700 seconds shows as
        // 61:40.
        CallLayout(peerId = s.peerId, status = "%d:%02d".format(seconds / 60, seconds % 60)) {
            // A muted call draws this button in the switched-on style.
            ToggleButton(on = s.muted, onClick = vm::toggleMute) {
                ActiveCallMuteIcon(s.muted)
            }
            ToggleButton(on = s.speaker, onClick = vm::toggleSpeaker) {
                Icon(
                    if (s.speaker) Icons.AutoMirrored.Outlined.VolumeUp else Icons.AutoMirrored.Outlined.VolumeOff,
                    contentDescription = "Speaker",
                )
            }
            // Only video calls get the camera switch, so an audio call shows three buttons and a
            // video call four.
            if (s.video) {
                CallButton(onClick = switchCameraAction(vm), container = ButtonGrey) {
                    Icon(Icons.Outlined.Cameraswitch, contentDescription = "Switch camera")
                }
            }
            CallButton(onClick = vm::hangup, container = HangupRed) {
                Icon(Icons.Filled.CallEnd, contentDescription = "Hang up")
            }
        }
    }
}

/** Peer and status text at the top, a row of round buttons at the bottom. */
@Composable
private fun CallLayout(peerId: Long, status: String, buttons: @Composable () -> Unit) {
    // SpaceBetween pushes the text block to the top and the button row to the bottom, each inset
    // by the vertical padding.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 64.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Only the numeric peer id is shown; no name is looked up here.
            Text("User #$peerId", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text(status, style = MaterialTheme.typography.bodyLarge, color = Color.White.copy(alpha = 0.7f))
        }
        // All buttons share one Row with 20 dp gaps; the Row does not wrap onto a second line.
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) { buttons() }
    }
}

@Composable
private fun CallButton(
    onClick: () -> Unit,
    container: Color,
    content: Color = Color.White,
    icon: @Composable () -> Unit,
) {
    // Every call button is a 64 dp filled circle; content sets the icon colour.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(64.dp),
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = container, contentColor = content),
    ) { icon() }
}

/** A switched-on toggle is drawn white with a dark icon, a switched-off one translucent. */
@Composable
private fun ToggleButton(on: Boolean, onClick: () -> Unit, icon: @Composable () -> Unit) {
    CallButton(
        onClick = onClick,
        container = if (on) Color.White else ButtonGrey,
        content = if (on) Color.Black else Color.White,
        icon = icon,
    )
}

/**
 * One video surface. The renderer lives as long as this pane; the track is attached as a sink and
 * detached again whenever the track changes or the pane leaves composition.
 */
@Composable
private fun VideoPane(track: VideoTrack?, eglBase: EglBase, mirror: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    // remember has no keys, so the renderer is built once per pane and later changes to eglBase or
    // mirror never reach it.
    val rendererState = remember {
        mutableStateOf<SurfaceViewRenderer?>(
            SurfaceViewRenderer(context).apply {
                // init binds the renderer to the shared EGL context; the null argument registers
                // no renderer event callback.
                init(eglBase.eglBaseContext, null)
                setMirror(mirror)
            }
        )
    }
    // Registered first, so it is disposed last: the sink is removed before the renderer is released.
    DisposableEffect(Unit) { RendererDisposable(rendererState) }
    // When the state holds no renderer, nothing more is composed: no sink is added and no
    // AndroidView is emitted.
    val renderer = rendererState.value ?: return
    // Keyed on renderer and track, so a new track disposes the previous effect before this one
    // runs again and adds the new sink.
    DisposableEffect(renderer, track) {
        VideoRendererInit(renderer)
        track?.addSink(renderer)
        VideoSinkDisposable(renderer, track)
    }
    // factory returns the remembered renderer instead of building a new one, so the view on screen
    // is the same object the track feeds.
    AndroidView(factory = { renderer }, modifier = modifier)
}
