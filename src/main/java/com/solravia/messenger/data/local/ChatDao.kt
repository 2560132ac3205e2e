package com.solravia.messenger.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /** Newest activity first; a chat without messages counts from its creation time. */
    @Query("SELECT * FROM chats ORDER BY COALESCE(lastMessageAt, createdAt) DESC")
    fun observeAll(): Flow<List<ChatEntity>>

    @Query("SELECT * FROM chats WHERE id = :id")
    suspend fun byId(id: Long): ChatEntity?

    @Upsert
    suspend fun upsertAll(list: List<ChatEntity>)

    /** Updates the list preview after a new message; a chat not stored yet is left alone. */
    @Query("UPDATE chats SET lastMessagePreview = :preview, lastMessageAt = :at WHERE id = :id")
    suspend fun touchLast(id: Long, preview: String?, at: Long)

    /** The group title, else the DM peer's name; null when the chat is unknown. */
    @Query("SELECT COALESCE(title, peerDisplayName) FROM chats WHERE id = :chatId")
    suspend fun titleFor(chatId: Long): String?

    @Query("DELETE FROM chats WHERE id = :id")
    suspend fun delete(id: Long)
}
