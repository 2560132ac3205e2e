package com.solravia.messenger.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Upsert
    suspend fun upsert(e: MessageEntity)

    @Upsert
    suspend fun upsertAll(list: List<MessageEntity>)

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY id ASC")
    fun observeForChat(chatId: Long): Flow<List<MessageEntity>>

    @Query("SELECT MAX(id) FROM messages WHERE chatId = :chatId")
    suspend fun maxIdForChat(chatId: Long): Long?

    /** A null argument keeps the stored time, so a late receipt never erases an earlier one. */
    @Query(
        "UPDATE messages SET deliveredAt = COALESCE(:deliveredAt, deliveredAt), " +
            "readAt = COALESCE(:readAt, readAt) WHERE id = :messageId"
    )
    suspend fun updateReceipt(messageId: Long, deliveredAt: Long?, readAt: Long?)

    /**
     * Messages whose body matches the FTS4 expression (e.g. `hel*`), newest first. With
     * [beforeId] only older messages are returned, which pages through the results.
     */
    @Query(
        "SELECT messages.* FROM messages JOIN messages_fts ON messages.id = messages_fts.rowid " +
            "WHERE messages_fts MATCH :ftsExpr AND (:beforeId IS NULL OR messages.id < :beforeId) " +
            "ORDER BY messages.id DESC LIMIT :limit"
    )
    suspend fun search(ftsExpr: String, limit: Int, beforeId: Long?): List<MessageEntity>

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun deleteForChat(chatId: Long)
}
