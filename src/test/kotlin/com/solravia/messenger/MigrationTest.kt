/*
 * Builds a version-1 SQLite file by hand at the path the app's database uses, then opens it
 * through DbModule. The test checks that the old rows survive and that prefix search returns them
 * newest first. It also checks that the search sees a row written after the migration and that the
 * file ends at version 8.
 */
package com.solravia.messenger

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solravia.messenger.data.local.MessageEntity
import com.solravia.messenger.di.DbModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** A version-1 database opens through the app's DbModule: migrated to 8 and searchable. */
@RunWith(AndroidJUnit4::class)
class MigrationTest {
    @Test
    fun aVersionOneDatabaseMigratesToTheCurrentSchema() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The databases folder may not exist yet. use closes the file before Room opens it.
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("messenger.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE `chats` (`id` INTEGER NOT NULL, `title` TEXT, `isGroup` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            it.execSQL("CREATE TABLE `messages` (`id` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `senderId` INTEGER NOT NULL, `body` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            it.execSQL("INSERT INTO chats VALUES (7, 'Old friends', 1, 100)")
            it.execSQL("INSERT INTO messages VALUES (1, 7, 2, 'hello from version one', 100), (2, 7, 3, 'help wanted', 200)")
            // Setting the user version to 1 makes Room start the migration chain from 1.
            it.version = 1
        }
        val db = DbModule.provideDb(ctx)   // Room runs MIGRATION_1_2 … 7_8, then checks the schema
        assertEquals("Old friends", db.chatDao().titleFor(7))
        val messages = db.messageDao()
        // "hel*" matches both "hello" and "help". Newest first by createdAt gives 200 then 100, so
        // the ids come back as 2, 1.
        assertEquals(listOf(2L, 1L), messages.search("hel*", 30, null).map { it.id })
        // With 2 as the third argument, only the row after message 2 in that order is left, which
        // is message 1.
        assertEquals(listOf(1L), messages.search("hel*", 30, 2).map { it.id })
        // Written after the migration; with createdAt 300 it must come first in the search.
        messages.upsert(MessageEntity(id = 3, chatId = 7, senderId = 2, body = "hello again", createdAt = 300))
        assertEquals(listOf(3L, 2L, 1L), messages.search("hel*", 30, null).map { it.id })
        assertEquals(8, db.openHelper.readableDatabase.version)
        db.close()
    }
}
