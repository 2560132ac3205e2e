/**
 * Schema steps from version 1 to version 8. A version-1 database was created by:
 *
 * ```sql
 * CREATE TABLE IF NOT EXISTS `chats` (`id` INTEGER NOT NULL, `title` TEXT, `isGroup` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`));
 * CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `senderId` INTEGER NOT NULL, `body` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`));
 * ```
 *
 * Each later step only adds: new columns are nullable or carry a default, so old rows stay valid.
 */
package com.solravia.messenger.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** A migration from [from] to from + 1 that runs [sql] in order. */
private fun step(from: Int, vararg sql: String) = object : Migration(from, from + 1) {
    override fun migrate(db: SupportSQLiteDatabase) = sql.forEach(db::execSQL)
}

/** Chat list previews, and the index the per-chat message queries use. */
val MIGRATION_1_2: Migration = step(
    1,
    "ALTER TABLE `chats` ADD COLUMN `lastMessagePreview` TEXT",
    "ALTER TABLE `chats` ADD COLUMN `lastMessageAt` INTEGER",
    "CREATE INDEX IF NOT EXISTS `index_messages_chatId` ON `messages` (`chatId`)",
)

/** Attachment metadata on messages. */
val MIGRATION_2_3: Migration = step(
    2,
    "ALTER TABLE `messages` ADD COLUMN `attachmentId` INTEGER",
    "ALTER TABLE `messages` ADD COLUMN `attachmentKind` TEXT",
    "ALTER TABLE `messages` ADD COLUMN `attachmentMime` TEXT",
    "ALTER TABLE `messages` ADD COLUMN `attachmentSize` INTEGER",
    "ALTER TABLE `messages` ADD COLUMN `attachmentWidth` INTEGER",
    "ALTER TABLE `messages` ADD COLUMN `attachmentHeight` INTEGER",
    "ALTER TABLE `messages` ADD COLUMN `attachmentDurationMs` INTEGER",
    "ALTER TABLE `messages` ADD COLUMN `attachmentOriginalName` TEXT",
)

/** Delivery and read receipts. */
val MIGRATION_3_4: Migration = step(
    3,
    "ALTER TABLE `messages` ADD COLUMN `deliveredAt` INTEGER",
    "ALTER TABLE `messages` ADD COLUMN `readAt` INTEGER",
)

/** The other member of a DM, shown when the chat has no title. */
val MIGRATION_4_5: Migration = step(
    4,
    "ALTER TABLE `chats` ADD COLUMN `peerUserId` INTEGER",
    "ALTER TABLE `chats` ADD COLUMN `peerDisplayName` TEXT",
    "ALTER TABLE `chats` ADD COLUMN `peerAvatarAttachmentId` INTEGER",
)

/** End-to-end encrypted messages; everything stored before was plain. */
val MIGRATION_5_6: Migration = step(
    5,
    "ALTER TABLE `messages` ADD COLUMN `isEncrypted` INTEGER NOT NULL DEFAULT 0",
)

/** The encrypted secretbox key of an encrypted attachment. */
val MIGRATION_6_7: Migration = step(
    6,
    "ALTER TABLE `messages` ADD COLUMN `attKeyCt` TEXT",
    "ALTER TABLE `messages` ADD COLUMN `attKeyNonce` TEXT",
)

/**
 * Full-text search over message bodies: the same table and triggers Room creates for
 * [MessageFts], then a 'rebuild' that indexes the messages already stored.
 */
val MIGRATION_7_8: Migration = step(
    7,
    "CREATE VIRTUAL TABLE IF NOT EXISTS `messages_fts` USING FTS4(`body` TEXT NOT NULL, content=`messages`)",
    "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messages_fts_BEFORE_UPDATE BEFORE UPDATE ON `messages` BEGIN DELETE FROM `messages_fts` WHERE `docid`=OLD.`rowid`; END",
    "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messages_fts_BEFORE_DELETE BEFORE DELETE ON `messages` BEGIN DELETE FROM `messages_fts` WHERE `docid`=OLD.`rowid`; END",
    "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messages_fts_AFTER_UPDATE AFTER UPDATE ON `messages` BEGIN INSERT INTO `messages_fts`(`docid`, `body`) VALUES (NEW.`rowid`, NEW.`body`); END",
    "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messages_fts_AFTER_INSERT AFTER INSERT ON `messages` BEGIN INSERT INTO `messages_fts`(`docid`, `body`) VALUES (NEW.`rowid`, NEW.`body`); END",
    "INSERT INTO `messages_fts`(`messages_fts`) VALUES('rebuild')",
)
