/*
 * Renders the settings screen from state flows exposed by SettingsViewModel: avatar id, upload
 * progress, read-receipt preference, own key fingerprint and key-reset progress. Each flow is
 * collected with lifecycle awareness, so a new emission recomposes the affected widgets. User
 * actions go back to the view model: picking a photo, toggling read receipts, and confirming a key
 * reset. A key reset first sets a local confirmation flag that shows a dialog, and only the
 * dialog's confirm button calls resetIdentity. Back and sign-out only invoke the lambdas passed in
 * by the caller.
 */
package com.solravia.messenger.ui.screen.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solravia.messenger.BuildConfig
import com.solravia.messenger.ui.component.Avatar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onSignOut: () -> Unit, vm: SettingsViewModel = hiltViewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. A null
    // avatarId means no avatar is set yet and chooses the "Выбрать фото" button label over
    // "Заменить фото".
    val avatarId by vm.avatarAttachmentId.collectAsStateWithLifecycle()
    val uploading by vm.uploading.collectAsStateWithLifecycle()
    val sendReadReceipts by vm.sendReadReceipts.collectAsStateWithLifecycle()

    val myFingerprint by vm.myFingerprint.collectAsStateWithLifecycle()
    val resettingKey by vm.resettingKey.collectAsStateWithLifecycle()
    // Plain remember rather than rememberSaveable, so the open dialog is lost if the activity is
    // recreated.
    var confirmReset by remember { mutableStateOf(false) }

    // The photo picker returns null when the user cancels, and only a non-null Uri starts an
    // upload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.uploadAvatar(uri)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier.padding(inner).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // "?" is passed as the avatar's text. vm.avatarUrl() is a plain call rather than a
                // collected flow, so it is re-read only when this row recomposes.
                Avatar("?", vm.avatarUrl(), 72.dp)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text("Аватар", style = MaterialTheme.typography.titleMedium)
                    // Disabled while uploading, so a second picker cannot be launched until the
                    // current upload's flag clears. ImageOnly limits the picker to images.
                    TextButton(
                        onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        enabled = !uploading,
                    ) { Text(if (avatarId == null) "Выбрать фото" else "Заменить фото") }
                    // Indeterminate bar with no progress value, shown only while the uploading
                    // flag is true.
                    if (uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            HorizontalDivider()
            ListItem(
                headlineContent = { Text("Бэкенд") },
                supportingContent = { Text(BuildConfig.API_BASE_URL, style = MaterialTheme.typography.bodySmall) },
            )
            ListItem(
                headlineContent = { Text("Кэш") },
                supportingContent = {
                    Text(
                        "Сессия и сообщения лежат в локальной базе (Room). Переустановка или «Сменить бэкенд» (выйти) очищает всё.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                },
            )
            // The auth status turns signed-out, and the route effect goes back to login.
            TextButton(onClick = onSignOut) { Text("Выйти") }
            ListItem(
                headlineContent = { Text("Пуш-уведомления") },
                supportingContent = {
                    Text(
                        "Не используются: сообщения доставляются пока приложение открыто. Push-сервис требует ключи Apple/FCM.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                },
            )

            HorizontalDivider()
            ListItem(
                headlineContent = { Text("Мой отпечаток ключа") },
                supportingContent = { Text(myFingerprint) },
            )
            Text(
                "Покажите этот отпечаток собеседнику любым другим каналом — если совпало, ключи на сервере не подменены.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only opens the confirmation dialog. While resettingKey is true the button is
            // disabled and its label changes to "Сброс…", which blocks repeated resets.
            TextButton(
                onClick = { confirmReset = true },
                enabled = !resettingKey,
            ) { Text(if (resettingKey) "Сброс…" else "Сбросить ключ шифрования") }

            HorizontalDivider()
            ListItem(
                headlineContent = { Text("Отчёты о прочтении") },
                supportingContent = { Text("Как вы видите прочтения — отправляются ли ваши") },
                trailingContent = {
                    Switch(
                        checked = sendReadReceipts,
                        onCheckedChange = { vm.setSendReadReceipts(it) },
                    )
                },
            )
        }
    }

    // Drawn outside the Scaffold, on top of it, while confirmReset is true.
    if (confirmReset) {
        // Confirm clears the flag before calling resetIdentity, so the dialog closes at once and
        // the button's disabled state shows the progress. Dismiss and tapping outside only clear
        // the flag.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = { confirmReset = false; vm.resetIdentity() }) { Text("Сбросить") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Отмена") } },
            title = { Text("Сбросить ключ шифрования?") },
            text = {
                Text(
                    "Старые сообщения в диалогах перестанут читаться (их останется лишь плейсхолдер). " +
                        "Нужно это только если приватный ключ утерян/скомпрометирован.",
                )
            },
        )
    }
}
