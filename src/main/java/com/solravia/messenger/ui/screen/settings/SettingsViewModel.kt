/*
 * Backs a settings screen with read-only StateFlows for the local key fingerprint, the
 * read-receipts preference, the current avatar attachment id, and busy flags for key reset and
 * avatar upload. On creation it loads the avatar id from the server. Key reset and avatar upload
 * each run in viewModelScope: they set their busy flag, discard any failure, then clear the flag.
 */
package com.solravia.messenger.ui.screen.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.media.MediaRepository
import com.solravia.messenger.data.remote.AuthApi
import com.solravia.messenger.data.remote.SetAvatarRequest
import com.solravia.messenger.data.repository.KeyRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel @Inject constructor(
    private val keys: KeyRepository,
    private val media: MediaRepository,
    private val authApi: AuthApi,
    private val tokenStore: TokenStore,
) : ViewModel() {

    /**
     * Read synchronously from KeyRepository while the view model is being constructed.
     */
    private val _myFingerprint = MutableStateFlow(keys.myFingerprint())
    val myFingerprint: StateFlow<String> = _myFingerprint.asStateFlow()

    private val _resettingKey = MutableStateFlow(false)
    val resettingKey: StateFlow<Boolean> = _resettingKey.asStateFlow()

    private val _avatarAttachmentId = MutableStateFlow<Long?>(null)
    val avatarAttachmentId: StateFlow<Long?> = _avatarAttachmentId.asStateFlow()

    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    /** Read-receipts toggle, persisted through the TokenStore. */
    private val _sendReadReceipts = MutableStateFlow(tokenStore.sendReadReceipts)
    val sendReadReceipts: StateFlow<Boolean> = _sendReadReceipts.asStateFlow()

    fun setSendReadReceipts(value: Boolean) {
        // The store is written before the flow, so observers see a value that has already been
        // persisted.
        tokenStore.sendReadReceipts = value
        _sendReadReceipts.value = value
    }

    /**
     * A failed profile fetch is ignored and the avatar id stays null.
     */
    init {
        viewModelScope.launch {
            runCatching { authApi.me() }.onSuccess {
                _avatarAttachmentId.value = it.user.avatar_attachment_id
            }
        }
    }

    /**
     * Callers can join the returned Job; on failure the old fingerprint stays and the flag is
     * still cleared.
     */
    fun resetIdentity(): Job = viewModelScope.launch {
        _resettingKey.value = true
        runCatching { keys.resetIdentity() }.onSuccess { fp ->
            _myFingerprint.value = fp
        }
        _resettingKey.value = false
    }

    /**
     * Returns null until an avatar id is known, and reads the current value once rather than
     * observing it.
     */
    fun avatarUrl(): String? = avatarAttachmentId.value?.let { media.fileUrl(it) }

    /**
     * If the upload or setAvatar fails, the previous avatar id is kept; on success the id comes
     * from the server response.
     */
    fun uploadAvatar(uri: Uri): Job = viewModelScope.launch {
        _uploading.value = true
        runCatching {
            val att = media.uploadUri(uri)
            val res = authApi.setAvatar(SetAvatarRequest(att.id))
            _avatarAttachmentId.value = res.user.avatar_attachment_id
        }
        _uploading.value = false
    }
}
