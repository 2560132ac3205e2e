package com.solravia.messenger.ui.screen.chatdetail

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solravia.messenger.call.CallManager
import com.solravia.messenger.data.crypto.ChatCrypto
import com.solravia.messenger.data.crypto.EncryptedPayload
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.media.EncryptedAttachmentCache
import com.solravia.messenger.data.media.MediaRepository
import com.solravia.messenger.data.media.VoicePlayer
import com.solravia.messenger.data.media.VoiceRecorder
import com.solravia.messenger.data.remote.WsClient
import com.solravia.messenger.data.remote.WsEvent
import com.solravia.messenger.data.repository.ChatMessage
import com.solravia.messenger.data.repository.ChatRepository
import com.solravia.messenger.data.repository.KeyRepository
import com.solravia.messenger.notify.ActiveChatTracker
import com.solravia.messenger.notify.Notifications
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatDetailViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: ChatRepository,
    private val media: MediaRepository,
    private val recorder: VoiceRecorder,
    private val player: VoicePlayer,
    private val activeChatTracker: ActiveChatTracker,
    private val notifications: Notifications,
    private val keys: KeyRepository,
    private val callManager: CallManager,
    private val ws: WsClient,
    private val crypto: ChatCrypto,
    private val encCache: EncryptedAttachmentCache,
    tokenStore: TokenStore,
) : ViewModel() {

    /**
     * A missing or non-numeric "chatId" argument falls back to 0L, so every later call still gets
     * a Long.
     */
    val chatId: Long = savedState.get<String>("chatId")?.toLongOrNull() ?: 0L
    private val currentUserId: Long = tokenStore.userId

    val messages: StateFlow<List<ChatMessage>> = repo.observeMessages(chatId, currentUserId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _attachment = MutableStateFlow(AttachmentUiState())
    val attachment: StateFlow<AttachmentUiState> = _attachment.asStateFlow()

    private val _playingId = MutableStateFlow<Long?>(null)
    val playingId: StateFlow<Long?> = _playingId.asStateFlow()

    /** Whether E2E is active (a DM peer key exists) and the peer's key fingerprint (null when unavailable). */
    private val _encryption = MutableStateFlow(EncryptionInfo())
    val encryption: StateFlow<EncryptionInfo> = _encryption.asStateFlow()

    /** Whether another member is typing in this chat (cleared automatically after 4s). */
    private val _peerTyping = MutableStateFlow(false)
    val peerTyping: StateFlow<Boolean> = _peerTyping.asStateFlow()

    /** Chat header metadata (avatar id, display name, group flag) so the top bar can show the peer/group avatar. */
    private val _header = MutableStateFlow(ChatHeaderInfo())
    val header: StateFlow<ChatHeaderInfo> = _header.asStateFlow()
    private var lastTypingSentAt = 0L
    private var typingClearJob: Job? = null

    fun fileUrl(attachmentId: Long): String = media.fileUrl(attachmentId)

    /** Full URL of the chat avatar (or null). */
    fun headerAvatarUrl(): String? = _header.value.avatarAttachmentId?.let { media.fileUrl(it) }

    /**
     * Resolves an encrypted attachment message to a local `file://` URL of its decrypted content.
     * Returns null when the message has no attachment key, the sender's key is unknown or
     * decryption fails.
     */
    suspend fun decryptedAttachment(m: ChatMessage): String? {
        val att = m.attachment ?: return null
        val keyCt = m.attKeyCt ?: return null
        val keyNonce = m.attKeyNonce ?: return null
        // The attachment's symmetric key is sealed between sender and peer: my own DM message opens
        // with the peer's public key, any other with the sender's. Any decryption failure becomes
        // null instead of throwing.
        val senderPub = (if (m.isOutgoing) keys.dmPeerPub(chatId) else keys.userPub(m.senderId)) ?: return null
        val symKey = runCatching { crypto.decryptBytesFrom(senderPub, EncryptedPayload(keyCt, keyNonce)) }.getOrNull() ?: return null
        return runCatching { encCache.ensure(att.id, media.fileUrl(att.id), symKey).let { "file://${it.absolutePath}" } }.getOrNull()
    }

    /** Toggle playback of a voice note: stops it if it is the one playing, otherwise plays it. */
    fun toggleVoicePlayback(attachmentId: Long, sourceUrl: String?) {
        if (_playingId.value == attachmentId) {
            player.stop()
            _playingId.value = null
        } else {
            // a caller-provided source (e.g. a locally decrypted file) takes precedence over the server URL
            // Marked playing first, so a playback that fails at once can clear it again.
            _playingId.value = attachmentId
            player.play(sourceUrl ?: media.fileUrl(attachmentId)) { _playingId.value = null }
        }
    }

    /**
     * Throttled outgoing "typing" notification: sends at most one typing event per 3 seconds,
     * so we don't flood the socket on every keystroke.
     */
    fun notifyTyping() {
        val now = System.currentTimeMillis()
        // lastTypingSentAt starts at 0, so the first call always sends. Calls at 0s, 1s and 3.5s
        // send only at 0s and 3.5s.
        if (now - lastTypingSentAt < 3_000) return
        lastTypingSentAt = now
        ws.sendTyping(chatId)
    }

    init {
        // mark the chat read whenever the message list contains incoming messages
        viewModelScope.launch {
            messages.collect { list ->
                if (list.any { !it.isOutgoing }) repo.markRead(chatId)
            }
        }
        // This chat is marked active and its notifications are cleared. onCleared undoes the
        // active mark.
        activeChatTracker.setActive(chatId)
        notifications.cancelForChat(chatId)
        refresh()
        viewModelScope.launch {
            val peerPub = keys.dmPeerPub(chatId)
            // A fingerprint is computed only when a DM peer key exists. Otherwise encryption shows
            // as inactive with no fingerprint.
            _encryption.value = EncryptionInfo(peerPub != null, peerPub?.let { ChatCrypto.fingerprint(it) })
        }
        viewModelScope.launch {
            repo.chatHeader(chatId)?.let {
                _header.value = ChatHeaderInfo(avatarAttachmentId = it.avatarAttachmentId, displayName = it.displayName, isGroup = it.isGroup)
            }
        }
        // show the peer's typing indicator while their typing events arrive (auto-clear after 4s of silence).
        viewModelScope.launch {
            ws.events.collect { e ->
                if (e is WsEvent.Typing && e.chatId == chatId && e.userId != currentUserId) {
                    _peerTyping.value = true
                    typingClearJob?.cancel()
                    // Cancelling the previous clear job restarts the 4s window on each event.
                    // Events at 0s and 3s keep the indicator on until 7s, not 4s.
                    typingClearJob = viewModelScope.launch { delay(4_000); _peerTyping.value = false }
                }
            }
        }
    }

    fun refresh(): Job = viewModelScope.launch {
        // Refresh failures are swallowed. The list keeps showing what the repository already has.
        runCatching { repo.refreshMessages(chatId) }
    }

    fun send(text: String): Job = viewModelScope.launch {
        val t = text.trim()
        // Whitespace-only input sends nothing.
        if (t.isEmpty()) return@launch
        runCatching { repo.send(chatId, t) }
    }

    // --- attachments ---

    fun sendImage(uri: Uri, caption: String = ""): Job = viewModelScope.launch {
        // "uploading" chip for images
        _attachment.value = _attachment.value.copy(uploading = true, error = null)
        val result = runCatching {
            val (bytes, mime) = media.readUriBytes(uri)
            val name = media.uriDisplayName(uri)
            val cap = caption.trim()
            repo.sendAttachment(chatId, bytes, mime, name, caption = cap)
        }
        // Success resets the state to its defaults, clearing uploading and any error. Failure
        // replaces it with only the error.
        _attachment.value = result.fold(
            onSuccess = { AttachmentUiState() },
            onFailure = { AttachmentUiState(error = it.message ?: "upload_failed") },
        )
    }

    fun startVoice() {
        // A second start while already recording is ignored.
        if (recorder.isRecording) return
        runCatching { recorder.start() }
            .onSuccess { _attachment.value = _attachment.value.copy(recording = true, error = null) }
            .onFailure { _attachment.value = AttachmentUiState(error = it.message ?: "rec_failed") }
    }

    fun stopVoiceAndSend(): Job = viewModelScope.launch {
        val rec = recorder.stop()
        _attachment.value = _attachment.value.copy(recording = false)
        // A null recording means nothing to upload. The recording flag is already cleared above.
        rec ?: return@launch
        _attachment.value = _attachment.value.copy(uploading = true)
        val result = runCatching {
            val bytes = rec.file.readBytes()
            repo.sendAttachment(chatId, bytes, rec.mime, rec.file.name, durationMs = rec.durationMs)
            // The temporary recording is deleted only after a successful send. On failure it stays
            // on disk.
            rec.file.delete()
        }
        _attachment.value = result.fold(
            onSuccess = { AttachmentUiState() },
            onFailure = { AttachmentUiState(error = it.message ?: "upload_failed") },
        )
    }

    fun cancelVoice() {
        recorder.cancel()
        _attachment.value = _attachment.value.copy(recording = false)
    }

    /** Start a call with the other DM member (no-op if there is none). */
    fun startCall(video: Boolean = false): Job = viewModelScope.launch {
        // Chats without a DM peer start no call.
        keys.dmPeerId(chatId)?.let { callManager.callUser(it, video) }
    }

    override fun onCleared() {
        super.onCleared()
        // An unfinished recording is cancelled so it does not outlive the screen.
        if (recorder.isRecording) recorder.cancel()
        player.stop()
        _playingId.value = null
        activeChatTracker.clear(chatId)
    }
}
