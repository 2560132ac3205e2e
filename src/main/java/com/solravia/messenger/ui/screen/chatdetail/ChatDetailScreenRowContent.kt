/*
 * Renders a chat header row from snapshot states passed in at construction: an avatar, the title
 * with a lock icon showing whether encryption is available, and a typing label under the title
 * while the peer is typing. Because invoke reads the header, encryption and peerTyping values, the
 * row recomposes when those states change. The row's only write is setting showFingerprint to true
 * when the lock is tapped; the state itself belongs to the caller.
 */
package com.solravia.messenger.ui.screen.chatdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solravia.messenger.ui.component.Avatar

// Header row of the chat detail screen: avatar, title, encryption state and typing indicator.
internal class ChatDetailScreenRowContent(title: String, vm: ChatDetailViewModel, header: State<ChatHeaderInfo>, encryption: State<EncryptionInfo>, showFingerprint: MutableState<Boolean>, peerTyping: State<Boolean>) {
    val title: String
    val vm: ChatDetailViewModel
    val header: State<ChatHeaderInfo>
    val encryption: State<EncryptionInfo>
    /**
     * The only mutable input. This row sets it to true on a lock tap and never sets it back to
     * false.
     */
    val showFingerprint: MutableState<Boolean>
    val peerTyping: State<Boolean>

    init {
        this.title = title
        this.vm = vm
        this.header = header
        this.encryption = encryption
        this.showFingerprint = showFingerprint
        this.peerTyping = peerTyping
    }

    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar name falls back to the screen title when the header has no display name.
            // The image URL is fetched from the view model on every recomposition.
            Avatar(name = header.value.displayName ?: title, imageUrl = vm.headerAvatarUrl(), size = 32.dp)
            Spacer(modifier = Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = title, maxLines = 1)
                    Spacer(modifier = Modifier.width(6.dp))
                    // The icon, description and tint all branch on the same available flag, so
                    // they always agree. For example, available = false gives LockOpen, "Not
                    // encrypted" and the outline colour.
                    val encryptionIcon = if (encryption.value.available) Icons.Outlined.Lock else Icons.Outlined.LockOpen
                    val encryptionText = if (encryption.value.available) "End-to-end encrypted" else "Not encrypted"
                    val encryptionTint = if (encryption.value.available) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                    // Tapping the lock shows the fingerprint, only when the peer has one.
                    Icon(imageVector = encryptionIcon, contentDescription = encryptionText, modifier = Modifier.size(18.dp).clickable(enabled = (encryption.value.peerFingerprint != null)) { showFingerprint.value = true }, tint = encryptionTint)
                }
                // The label only takes up space while the flag is true, so the column grows and
                // shrinks as typing starts and stops.
                if (peerTyping.value) {
                    Text(text = "печатает…", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
