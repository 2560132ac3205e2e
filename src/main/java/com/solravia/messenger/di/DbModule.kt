/*
 * Builds the app's single Room database and exposes its two DAOs as singletons, so every consumer
 * shares one database instance. Both DAOs come from that same instance. Injecting ChatDao or
 * MessageDao therefore creates the database through provideDb first.
 */
package com.solravia.messenger.di

import android.content.Context
import androidx.room.Room
import com.solravia.messenger.data.local.AppDb
import com.solravia.messenger.data.local.ChatDao
import com.solravia.messenger.data.local.MIGRATION_1_2
import com.solravia.messenger.data.local.MIGRATION_2_3
import com.solravia.messenger.data.local.MIGRATION_3_4
import com.solravia.messenger.data.local.MIGRATION_4_5
import com.solravia.messenger.data.local.MIGRATION_5_6
import com.solravia.messenger.data.local.MIGRATION_6_7
import com.solravia.messenger.data.local.MIGRATION_7_8
import com.solravia.messenger.data.local.MessageDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DbModule {
    @Provides @Singleton
    fun provideDb(@ApplicationContext ctx: Context): AppDb {
        // The migrations chain versions 1 through 8 one step at a time. A device on any of those
        // versions upgrades through each step in order. Without a complete path Room throws when
        // opening, because no destructive fallback is configured.
        return Room.databaseBuilder(ctx, AppDb::class.java, "messenger.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
            .build()
    }

    @Provides @Singleton
    fun chatDao(db: AppDb): ChatDao = db.chatDao()

    @Provides @Singleton
    fun messageDao(db: AppDb): MessageDao = db.messageDao()
}
