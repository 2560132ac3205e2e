/*
 * Shows a modal dialog for the app-update flow, choosing its title, body and buttons from the
 * given UpdateState. Each button press or outside dismissal goes back through the single onAction
 * callback as an UpdateAction. The dialog keeps no update state of its own, so the caller must
 * handle the action and recompose with a new state for the dialog to change. Hidden draws nothing,
 * and every visible dialog sends Dismiss when dismissed outside its buttons.
 */
package com.solravia.messenger.ui.screen.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solravia.messenger.update.UpdateAction
import com.solravia.messenger.update.UpdateState

/**
 * Stateless apart from remembered scroll position, so what appears depends only on the state
 * argument from the caller.
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    onAction: (UpdateAction) -> Unit
) {
    // Hidden returns before any AlertDialog is composed, so no dialog is shown for that state.
    when (state) {
        is UpdateState.Hidden -> return
        is UpdateState.Available -> AlertDialog(
            onDismissRequest = { onAction(UpdateAction.Dismiss) },
            confirmButton = {
                TextButton(onClick = { onAction(UpdateAction.DownloadNow) }) { Text("Update") }
            },
            dismissButton = {
                TextButton(onClick = { onAction(UpdateAction.Dismiss) }) { Text("Later") }
            },
            title = { Text("Update available — v${state.manifest.version}") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    // The column scrolls vertically, so a long changelog stays inside the dialog
                    // instead of pushing the buttons off screen.
                    Text("Changelog:", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    // A blank or whitespace-only changelog shows the fallback text in place of an
                    // empty body.
                    Text(state.manifest.changelog.ifBlank { "No notes provided." })
                }
            }
        )
        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = { onAction(UpdateAction.Dismiss) },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { onAction(UpdateAction.Dismiss) }) { Text("Cancel") }
            },
            title = { Text("Downloading v${state.manifest.version}…") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Progress is passed as a lambda, so the indicator reads state.progress when
                    // it draws, and it is treated as a fraction where 1.0 is complete.
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // toInt truncates rather than rounds: progress 0.457 gives 45.7 and shows
                    // "45%", and the label reaches 100% only when progress is 1.0.
                    Text("${(state.progress * 100).toInt()}%")
                }
            }
        )
        is UpdateState.ReadyToInstall -> AlertDialog(
            onDismissRequest = { onAction(UpdateAction.Dismiss) },
            confirmButton = {
                TextButton(onClick = { onAction(UpdateAction.InstallNow) }) { Text("Install") }
            },
            dismissButton = {
                TextButton(onClick = { onAction(UpdateAction.Dismiss) }) { Text("Later") }
            },
            title = { Text("Ready to install v${state.manifest.version}") },
            text = {
                Text("An installer has been downloaded and verified. Tap Install to begin.")
            }
        )
        is UpdateState.Failed -> AlertDialog(
            onDismissRequest = { onAction(UpdateAction.Dismiss) },
            confirmButton = {
                TextButton(onClick = { onAction(UpdateAction.Retry) }) { Text("Retry") }
            },
            dismissButton = {
                TextButton(onClick = { onAction(UpdateAction.Dismiss) }) { Text("Dismiss") }
            },
            title = { Text("Update failed") },
            text = { Text(state.reason) }
        )
    }
}
