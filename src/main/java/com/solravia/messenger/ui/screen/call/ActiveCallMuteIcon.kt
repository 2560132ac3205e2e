/*
 * Draws the call's microphone icon, switching to the crossed-out microphone while muted.
 */
package com.solravia.messenger.ui.screen.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ActiveCallMuteIcon(muted: Boolean) {
    // Only the image follows the flag; the content description stays the same in both states.
    Icon(
        if (muted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
        contentDescription = "Mute",
    )
}
