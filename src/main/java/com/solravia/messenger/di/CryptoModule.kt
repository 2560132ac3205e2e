/*
 * Exposes one shared libsodium wrapper for the whole app, so the native sodium binding is
 * constructed once and not at every injection site.
 */
package com.solravia.messenger.di

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object CryptoModule {

    @Provides
    @Singleton
    fun provideSodium(): LazySodiumAndroid = LazySodiumAndroid(SodiumAndroid())
}
