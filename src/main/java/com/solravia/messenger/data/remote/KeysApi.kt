/*
 * Retrofit suspend endpoints, relative to the base URL, that upload a key, read a user's key by
 * id, or read a chat's keys.
 */
package com.solravia.messenger.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface KeysApi {
    @POST("keys") suspend fun upload(@Body body: UploadKeyRequest)
    @GET("users/{id}/keys") suspend fun userKey(@Path("id") userId: Long): UserKeyDto
    @GET("chats/{id}/keys") suspend fun chatKeys(@Path("id") chatId: Long): ChatKeysResponse
}
