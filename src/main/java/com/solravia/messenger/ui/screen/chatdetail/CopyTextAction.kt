/*
 * Copies the given text to the clipboard and confirms with a snackbar, for any place that takes a
 * (String) -> Unit callback.
 */
package com.solravia.messenger.ui.screen.chatdetail

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyTextAction(
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.isBlank()) return
        clipboard.setText(AnnotatedString(text))
        // showSnackbar suspends until the snackbar is dismissed, so it runs in a launched
        // coroutine and invoke returns at once.
        scope.launch {
            snackbarHost.showSnackbar("Скопировано")
        }
    }
}
