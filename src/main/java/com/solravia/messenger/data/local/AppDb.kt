package com.solravia.messenger.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/** Version 8; every older version reaches it through the steps in Migrations.kt. */
@Database(
    entities = [ChatEntity::class, MessageEntity::class, MessageFts::class],
    version = 8,
    exportSchema = false,
)
abstract class AppDb : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
}
