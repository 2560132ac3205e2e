/*
 * Renders one chat conversation in Jetpack Compose: a top bar with the title, a status subtitle
 * and call or member actions, a scrolling list of message bubbles, and a composer bar for text,
 * images and voice notes. All shown data comes from ChatDetailViewModel as lifecycle-aware flows,
 * and every user action goes back to it as a call such as send, sendImage, startVoice or
 * startCall. Local state holds only the draft text, the fingerprint dialog flag and a pending
 * video-call flag. Microphone and camera permissions gate calls and recording. Each bubble
 * resolves its attachment URL, directly or by decryption, before AttachmentView chooses an image,
 * voice or file renderer.
 */
package com.solravia.messenger.ui.screen.chatdetail

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionStatus
import com.google.accompanist.permissions.rememberPermissionState
import com.solravia.messenger.data.repository.AttachmentInfo
import com.solravia.messenger.data.repository.ChatMessage
import com.solravia.messenger.ui.theme.BubbleIncomingDark
import com.solravia.messenger.ui.theme.BubbleIncomingLight
import com.solravia.messenger.ui.theme.BubbleOutgoing
import java.text.DateFormat
import java.util.Date

/**
 * Entry composable for a chat; the caller supplies the title and navigation callbacks, while the
 * view model comes from Hilt unless one is passed in.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalPermissionsApi::class)
@Composable
fun ChatDetailScreen(
    title: String,
    onBack: () -> Unit,
    onOpenMembers: () -> Unit = {},
    vm: ChatDetailViewModel = hiltViewModel()
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen is below STARTED and every new value recomposes the parts that read it.
    val messages by vm.messages.collectAsStateWithLifecycle()
    val attachmentState by vm.attachment.collectAsStateWithLifecycle()
    val playingId by vm.playingId.collectAsStateWithLifecycle()
    val encryption by vm.encryption.collectAsStateWithLifecycle()
    val peerTyping by vm.peerTyping.collectAsStateWithLifecycle()
    val header by vm.header.collectAsStateWithLifecycle()
    // The draft is held with remember rather than rememberSaveable, so it survives recomposition
    // but not recreation of the activity.
    var input by remember { mutableStateOf("") }
    // Set by tapping either lock icon in the top bar and cleared only by the fingerprint dialog's
    // buttons or its dismissal.
    var showFingerprint by remember { mutableStateOf(false) }
    // Shared by the LazyColumn and the auto-scroll effect below, which drives it to the newest
    // message.
    val listState = rememberLazyListState()
    // The same host feeds the Scaffold's snackbar slot and is handed to CopyTextAction for each
    // bubble.
    val snackbarHost = remember { SnackbarHostState() }
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // These states recompose when their status changes, which is what restarts the
    // pending-video-call effect keyed on them.
    val micPerm = rememberPermissionState(android.Manifest.permission.RECORD_AUDIO)
    val cameraPerm = rememberPermissionState(android.Manifest.permission.CAMERA)
    // Set only by the video-call button when a permission is missing, and cleared only inside the
    // effect below once both are granted.
    var pendingVideoCall by remember { mutableStateOf(false) }

    // When the video-call button is tapped but either permission is missing, we
    // queue a pending flag and kick off the system permission dialogs. Once the
    // user grants both, launch the call.
    androidx.compose.runtime.LaunchedEffect(micPerm.status, cameraPerm.status, pendingVideoCall) {
        // Example: the microphone is granted and the camera is not, so the tap sets the flag and
        // this run does nothing; after the user grants the camera the status key changes, the
        // effect reruns, and the call starts. Clearing the flag before startCall keeps a later
        // status change from starting a second call.
        if (pendingVideoCall &&
            micPerm.status is PermissionStatus.Granted &&
            cameraPerm.status is PermissionStatus.Granted
        ) {
            pendingVideoCall = false
            vm.startCall(video = true)
        }
    }

    // The picker result is null when the user backs out, in which case nothing is sent and the
    // draft is kept.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // The trimmed draft becomes the image caption and is cleared, so the text goes out
            // with the image rather than as a separate message.
            val caption = input.trim()
            input = ""
            vm.sendImage(uri, caption)
        }
    }

    // Keyed on the count, so it reruns when messages are added or removed but not when an existing
    // message changes, such as gaining a read time.
    LaunchedEffect(messages.size) {
        // Guards the empty list, whose lastIndex would be -1.
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Three mutually exclusive subtitle cases follow: typing or group text, a
                        // direct chat with a peer fingerprint, and a direct chat with encryption
                        // unavailable. A direct chat with encryption available but no fingerprint
                        // shows nothing under the title.
                        val sub = subtitleLine(peerTyping, encryption, header)
                        if (sub != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // In this branch the lock appears only for a known fingerprint, so
                                // a typing peer in an encrypted direct chat still gets a tappable
                                // lock beside the typing text.
                                if (encryption.peerFingerprint != null) {
                                    Icon(
                                        Icons.Outlined.Lock,
                                        contentDescription = "E2E шифрование",
                                        modifier = Modifier
                                            .padding(end = 4.dp)
                                            .size(10.dp)
                                            .clickable { showFingerprint = true },
                                        tint = subtitleColor(peerTyping, header.isGroup)
                                    )
                                }
                                Text(
                                    sub,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = subtitleColor(peerTyping, header.isGroup)
                                )
                            }
                        } else if (!header.isGroup && encryption.peerFingerprint != null) {
                            // Because this branch requires a fingerprint, maybeVerifyLabel always
                            // returns its non-empty prompt here.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Outlined.Lock,
                                    contentDescription = "E2E шифрование",
                                    modifier = Modifier
                                        .padding(end = 4.dp)
                                        .size(12.dp)
                                        .clickable { showFingerprint = true },
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Text(
                                    "Сквозное шифрование · ${maybeVerifyLabel(encryption)}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                        } else if (!header.isGroup && !encryption.available) {
                            // Shown for a one-to-one chat without a peer key, so there is no
                            // fingerprint and messages go unencrypted.
                            Text(
                                "Шифрование не установлено (нет ключей у обоих)",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.outline
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (header.isGroup) {
                        IconButton(onClick = onOpenMembers) {
                            Icon(Icons.Default.Group, contentDescription = "Участники группы")
                        }
                    } else {
                        // Without the microphone permission the tap only asks for it; no pending
                        // flag exists for voice, so the user must tap again after granting.
                        IconButton(
                            onClick = {
                                if (micPerm.status == PermissionStatus.Granted) {
                                    vm.startCall(video = false)
                                } else {
                                    micPerm.launchPermissionRequest()
                                }
                            }
                        ) {
                            Icon(Icons.Default.Call, contentDescription = "Голосовой звонок")
                        }
                        // Both missing permissions are requested from the same tap, and the
                        // pending flag lets the effect above start the call once the second grant
                        // arrives.
                        IconButton(
                            onClick = {
                                val needMic = micPerm.status != PermissionStatus.Granted
                                val needCam = cameraPerm.status != PermissionStatus.Granted
                                when {
                                    needMic || needCam -> {
                                        pendingVideoCall = true
                                        if (needMic) micPerm.launchPermissionRequest()
                                        if (needCam) cameraPerm.launchPermissionRequest()
                                    }
                                    else -> vm.startCall(video = true)
                                }
                            }
                        ) {
                            Icon(Icons.Default.Videocam, contentDescription = "Видеозвонок")
                        }
                    }
                }
            )
        },
        bottomBar = {
            Surface(tonalElevation = 2.dp) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // While recording, the whole composer row is replaced, so the attach
                        // button and text field are unavailable until the recording is stopped or
                        // cancelled through the view model.
                        if (attachmentState.recording) {
                            RecordingRow(
                                onStop = vm::stopVoiceAndSend,
                                onCancel = vm::cancelVoice
                            )
                        } else {
                            // The picker is limited to images by ImageOnly and is disabled during
                            // an upload, like the text field.
                            IconButton(
                                onClick = {
                                    imagePicker.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                },
                                enabled = !attachmentState.uploading
                            ) {
                                Icon(Icons.Default.AttachFile, contentDescription = "Attach image")
                            }
                            // onValueChange fires only for user edits, so notifyTyping runs on
                            // each keystroke but not when the code clears the draft after sending;
                            // weight(1f) gives the field the width left by the buttons.
                            OutlinedTextField(
                                value = input,
                                onValueChange = {
                                    input = it
                                    vm.notifyTyping()
                                },
                                placeholder = { Text("Message") },
                                singleLine = false,
                                maxLines = 4,
                                enabled = !attachmentState.uploading,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(8.dp))
                            // The idle state (not uploading, no error) switches between Send and
                            // Mic based on the draft. A state with an error always shows Send,
                            // disabled while the draft is blank.
                            when {
                                // An upload in progress shows a spinner in place of any send or
                                // mic button.
                                attachmentState.uploading -> {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                                }
                                attachmentState.error == null -> {
                                    // Send arrow when there is text, mic otherwise
                                    if (input.isNotBlank()) {
                                        // isNotBlank above ensures the trimmed text is non-empty,
                                        // and the draft is cleared before send is called.
                                        IconButton(onClick = {
                                            val text = input.trim()
                                            input = ""
                                            vm.send(text)
                                        }) {
                                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                                        }
                                    } else {
                                        // As with the call button, a missing permission only
                                        // triggers the request, and recording starts on a later
                                        // tap.
                                        IconButton(
                                            onClick = {
                                                if (micPerm.status == PermissionStatus.Granted) {
                                                    vm.startVoice()
                                                } else {
                                                    micPerm.launchPermissionRequest()
                                                }
                                            }
                                        ) {
                                            Icon(Icons.Default.Mic, contentDescription = "Record voice")
                                        }
                                    }
                                }
                                else -> {
                                    // Example: an error is set and the draft is only spaces, so
                                    // the button is disabled; once real text is typed it sends
                                    // like the idle Send button.
                                    IconButton(
                                        enabled = input.isNotBlank(),
                                        onClick = {
                                            val text = input.trim()
                                            input = ""
                                            vm.send(text)
                                        }
                                    ) {
                                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                                    }
                                }
                            }
                        }
                    }
                    // The error text sits under the composer row and stays until the view model
                    // clears the error.
                    if (attachmentState.error != null) {
                        Text(
                            text = attachmentState.error.orEmpty(),
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHost) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Keying by message id keeps each bubble's state, including its resolved attachment
            // URL, attached to its message as the list shifts; LazyColumn rejects duplicate keys,
            // so ids must be unique within the list.
            items(messages, key = { it.id }) { m ->
                MessageBubble(
                    m = m,
                    fileUrl = { attId -> vm.fileUrl(attId) },
                    resolveEncrypted = { vm.decryptedAttachment(m) },
                    playingId = playingId,
                    onToggleVoice = { attId, url -> vm.toggleVoicePlayback(attId, url) },
                    // Bodies are stored decrypted, so the shown text is copied as is.
                    onLongPress = CopyTextAction(clipboard, scope, snackbarHost)
                )
            }
        }
    }

    // The dialog needs both the flag and a fingerprint; if the fingerprint goes away while open,
    // the dialog disappears but the flag stays set.
    if (showFingerprint && encryption.peerFingerprint != null) {
        AlertDialog(
            onDismissRequest = { showFingerprint = false },
            confirmButton = {
                TextButton(onClick = { showFingerprint = false }) { Text("OK") }
            },
            title = {
                Text("Отпечаток ключей собеседника")
            },
            text = {
                Column {
                    // The fingerprint shown below is meant to be compared by the users themselves
                    // through another channel.
                    Text(
                        "Сравните по голосу/при встрече, чтобы убедиться, " +
                            "что переписка идёт именно с этим человеком.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        encryption.peerFingerprint ?: "",
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        )
    }
}

/** "печатает…" while the peer types, "группа" for a group, else null so the DM encryption lines show. */
private fun subtitleLine(peerTyping: Boolean, encryption: EncryptionInfo, header: ChatHeaderInfo): String? = when {
    // Order decides priority: a typing peer in a group shows the typing text, not the group label.
    peerTyping -> "печатает…"
    header.isGroup -> "группа"
    else -> null
}

/**
 * Shared by the subtitle's lock icon and text so both take the same tint: primary while typing,
 * otherwise onSurfaceVariant.
 */
@Composable
private fun subtitleColor(peerTyping: Boolean, isGroup: Boolean): Color =
    if (peerTyping) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant

/** Asks the user to compare fingerprints, once there is one to compare. */
private fun maybeVerifyLabel(encryption: EncryptionInfo): String =
    if (encryption.peerFingerprint != null) "сверьте отпечаток" else ""

/**
 * The cancel button on the left is tinted with the error color, the label takes the remaining
 * width, and the filled stop button on the right ends the recording.
 */
@Composable
private fun RecordingRow(onStop: () -> Unit, onCancel: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onCancel) { Icon(Icons.Default.Mic, contentDescription = "Cancel", tint = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.width(8.dp))
        Text("Recording…", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        FilledIconButton(onClick = onStop) { Icon(Icons.Default.Stop, contentDescription = "Stop") }
    }
}

/**
 * Outgoing bubbles sit at the end of the row in BubbleOutgoing with white text; incoming ones sit
 * at the start, coloured for the current light or dark theme. Width is capped at 280 dp.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    m: ChatMessage,
    fileUrl: (Long) -> String,
    resolveEncrypted: suspend () -> String?,
    playingId: Long?,
    onToggleVoice: (Long, String?) -> Unit,
    onLongPress: (String) -> Unit
) {
    val isOut = m.isOutgoing
    val bg = if (isOut) BubbleOutgoing else if (isSystemInDark()) BubbleIncomingDark else BubbleIncomingLight
    val fg = if (isOut) Color.White else MaterialTheme.colorScheme.onSurface

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isOut) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bg)
                .combinedClickable(onClick = {}, onLongClick = { onLongPress(m.body) })
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // A plain attachment starts with its direct URL and the producer does nothing; an
            // encrypted one starts at null, showing the decrypting placeholder, and fills in when
            // resolveEncrypted returns. key1 restarts this only for a new message id, so a null
            // result leaves the placeholder in place.
            m.attachment?.let { att ->
                val resolvedUrl = androidx.compose.runtime.produceState<String?>(
                    initialValue = if (m.hasEncryptedAttachment) null else fileUrl(att.id),
                    key1 = m.id
                ) {
                    if (m.hasEncryptedAttachment) value = resolveEncrypted()
                }
                AttachmentView(
                    att = att,
                    url = resolvedUrl.value,
                    encrypted = m.hasEncryptedAttachment,
                    fg = fg,
                    isPlaying = playingId == att.id,
                    onToggleVoice = { id -> onToggleVoice(id, resolvedUrl.value) }
                )
                // The gap is added only when an attachment and a caption are both present.
                if (m.body.isNotBlank()) Spacer(Modifier.height(6.dp))
            }
            if (m.body.isNotBlank()) {
                Text(
                    text = m.body,
                    color = fg,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Inline lock indicator for decrypted messages so it's obvious at a glance.
                if (m.isEncrypted) {
                    Icon(
                        Icons.Outlined.Lock,
                        contentDescription = "Encrypted",
                        modifier = Modifier.size(10.dp),
                        tint = fg.copy(alpha = 0.7f)
                    )
                    Spacer(Modifier.width(3.dp))
                }
                // createdAt is read as epoch milliseconds and formatted as a short time in the
                // device's default locale and time zone.
                Text(
                    text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(m.createdAt)),
                    color = fg.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall
                )
                if (isOut) {
                    Spacer(Modifier.width(3.dp))
                    // Read wins over delivered, which wins over sent; read and delivered share the
                    // double-check icon and differ only in tint.
                    when {
                        m.readAt != null -> Icon(
                            Icons.Outlined.DoneAll,
                            contentDescription = "Read",
                            modifier = Modifier.size(12.dp),
                            tint = Color(0xFF7CB5FF)
                        )
                        m.deliveredAt != null -> Icon(
                            Icons.Outlined.DoneAll,
                            contentDescription = "Delivered",
                            modifier = Modifier.size(12.dp),
                            tint = fg.copy(alpha = 0.7f)
                        )
                        else -> Icon(
                            Icons.Outlined.Done,
                            contentDescription = "Sent",
                            modifier = Modifier.size(12.dp),
                            tint = fg.copy(alpha = 0.7f)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun isSystemInDark(): Boolean {
    return androidx.compose.foundation.isSystemInDarkTheme()
}

@Composable
private fun AttachmentView(
    att: AttachmentInfo,
    url: String?,
    encrypted: Boolean,
    fg: Color,
    isPlaying: Boolean,
    onToggleVoice: (Long) -> Unit
) {
    // A null URL means decryption is still running or returned nothing for an encrypted
    // attachment, or the message has no usable URL otherwise; returning early keeps every kind
    // renderer from receiving a null URL.
    if (url == null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.Lock,
                contentDescription = null,
                tint = fg.copy(alpha = 0.8f),
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (encrypted) "Расшифровываем…" else "—",
                color = fg.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        return
    }
    // Only the exact strings "image" and "voice" get special renderers; any other kind shows as a
    // generic file.
    when (att.kind) {
        "image" -> ImageAttachment(att, url)
        "voice" -> VoiceAttachment(att, fg, isPlaying, onToggleVoice)
        else -> FileAttachment(att, fg)
    }
}

@Composable
private fun ImageAttachment(att: AttachmentInfo, url: String) {
    val maxW = 240.dp
    // Example: 1920 by 1080 gives about 1.78, used as is; 4000 by 1000 gives 4, clamped to 2
    // below; a missing or zero side falls back to 1, a square, which also avoids division by zero.
    val aspect = run {
        val w = att.width
        val h = att.height
        if (w != null && h != null && w > 0 && h > 0) w.toFloat() / h.toFloat() else 1f
    }
    val ctx = LocalContext.current
    val request = ImageRequest.Builder(ctx)
        .data(url)
        .crossfade(true)
        .build()
    // Crop fills the clamped box, so images outside the 0.5 to 2 ratio range lose their edges.
    AsyncImage(
        model = request,
        contentDescription = att.originalName,
        modifier = Modifier
            .widthIn(max = maxW)
            .aspectRatio(aspect.coerceIn(0.5f, 2f))
            .clip(RoundedCornerShape(12.dp)),
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun VoiceAttachment(
    att: AttachmentInfo,
    fg: Color,
    isPlaying: Boolean,
    onToggleVoice: (Long) -> Unit
) {
    // A null duration counts as zero and integer division drops the remainder, so 65999 ms becomes
    // 65 s and shows as "1:05".
    val seconds = ((att.durationMs ?: 0L) / 1000).toInt()
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable { onToggleVoice(att.id) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (isPlaying) Icons.Filled.Stop else Icons.Outlined.PlayArrow,
            contentDescription = if (isPlaying) "Stop" else "Play",
            tint = fg
        )
        Spacer(Modifier.width(8.dp))
        Text(
            String.format("%d:%02d", seconds / 60, seconds % 60),
            color = fg,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun FileAttachment(att: AttachmentInfo, fg: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Description, contentDescription = null, tint = fg)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                att.originalName ?: "file",
                color = fg,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
            Text(
                humanSize(att.size),
                color = fg.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Units step by 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB". With no
 * larger unit, 2 GiB shows as "2048.0 MB", and format uses the default locale, so the decimal
 * separator may be a comma.
 */
private fun humanSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024) return "%.1f KB".format(kb)
    val mb = kb / 1024.0
    return "%.1f MB".format(mb)
}
