package com.solravia.messenger.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    @POST("auth/login") suspend fun login(@Body body: AuthRequest): AuthResponse
    @POST("auth/register") suspend fun register(@Body body: AuthRequest): AuthResponse

    /** Fails with HttpException 401 when the stored token is no longer accepted. */
    @GET("auth/me") suspend fun me(): MeResponse
    @POST("auth/avatar") suspend fun setAvatar(@Body body: SetAvatarRequest): MeResponse
}
