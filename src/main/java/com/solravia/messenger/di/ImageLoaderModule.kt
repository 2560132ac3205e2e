/*
 * Builds the app's single Coil image loader on top of the injected unqualified OkHttpClient, so
 * image requests share that client's settings. Crossfade fades each image in as it loads.
 */
package com.solravia.messenger.di

import android.content.Context
import coil.ImageLoader
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object ImageLoaderModule {

    @Provides
    @Singleton
    fun provideImageLoader(
        @ApplicationContext ctx: Context,
        okHttp: OkHttpClient
    ): ImageLoader =
        ImageLoader.Builder(ctx)
            .okHttpClient(okHttp)
            .crossfade(true)
            .build()
}
