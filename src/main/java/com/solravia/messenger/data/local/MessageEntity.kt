package com.solravia.messenger.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A stored message. The id is the server's, so it is also the SQLite rowid that the FTS table
 * points at. For encrypted messages [body] holds the already decrypted text.
 */
@Entity(tableName = "messages", indices = [Index("chatId")])
data class MessageEntity(
    @PrimaryKey val id: Long,
    val chatId: Long,
    val senderId: Long,
    val body: String,
    val createdAt: Long,
    val attachmentId: Long? = null,
    val attachmentKind: String? = null,
    val attachmentMime: String? = null,
    val attachmentSize: Long? = null,
    val attachmentWidth: Int? = null,
    val attachmentHeight: Int? = null,
    val attachmentDurationMs: Long? = null,
    val attachmentOriginalName: String? = null,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
    val isEncrypted: Boolean = false,
    val attKeyCt: String? = null,
    val attKeyNonce: String? = null,
)

/**
 * Full-text index over [MessageEntity.body]. It stores no text of its own (external content);
 * Room's triggers keep it in step with `messages`, and its rowid equals the message id.
 */
@Fts4(contentEntity = MessageEntity::class)
@Entity(tableName = "messages_fts")
data class MessageFts(
    @PrimaryKey @ColumnInfo(name = "rowid") val rowid: Long,
    val body: String,
)
