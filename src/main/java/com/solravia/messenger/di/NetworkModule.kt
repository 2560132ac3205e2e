package com.solravia.messenger.di

import com.solravia.messenger.BuildConfig
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.remote.AuthApi
import com.solravia.messenger.data.remote.ChatApi
import com.solravia.messenger.data.remote.KeysApi
import com.solravia.messenger.data.remote.UploadApi
import com.solravia.messenger.update.UpdateApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Unknown keys are skipped, so extra fields from the server never break decoding.
     */
    @Provides
    @Singleton
    fun provideJson(): Json = Json { ignoreUnknownKeys = true }

    /** Carries no session token; used for the update check. */
    @Provides
    @Singleton
    @PlainClient
    fun providePlainClient(): OkHttpClient = OkHttpClient.Builder().build()

    /**
     * Adds the stored session token to every request, read per request so a new sign-in applies
     * at once.
     */
    @Provides
    @Singleton
    @ApiClient
    fun provideApiClient(@PlainClient plain: OkHttpClient, tokenStore: TokenStore): OkHttpClient =
        plain.newBuilder()
            .addInterceptor { chain ->
                val token = tokenStore.token
                val req = if (token == null) chain.request() else chain.request().newBuilder()
                    .header("Authorization", "Bearer $token").build()
                chain.proceed(req)
            }
            .build()

    /** The WebSocket, Coil and attachment downloads use the token-carrying client. */
    @Provides
    @Singleton
    fun provideOkHttpClient(@ApiClient api: OkHttpClient): OkHttpClient = api

    @Provides
    @Singleton
    fun provideRetrofit(@ApiClient client: OkHttpClient, json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    @Provides @Singleton
    fun provideChatApi(retrofit: Retrofit): ChatApi = retrofit.create(ChatApi::class.java)

    @Provides @Singleton
    fun provideAuthApi(retrofit: Retrofit): AuthApi = retrofit.create(AuthApi::class.java)

    @Provides @Singleton
    fun provideKeysApi(retrofit: Retrofit): KeysApi = retrofit.create(KeysApi::class.java)

    @Provides @Singleton
    fun provideUploadApi(retrofit: Retrofit): UploadApi = retrofit.create(UploadApi::class.java)

    /** The update manifest lives on its own host: the root of BuildConfig.UPDATE_URL. */
    @Provides
    @Singleton
    fun provideUpdateApi(@PlainClient client: OkHttpClient, json: Json): UpdateApi =
        Retrofit.Builder()
            .baseUrl(BuildConfig.UPDATE_URL.toHttpUrl().resolve("/")!!)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(UpdateApi::class.java)
}
