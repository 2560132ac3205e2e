/*
 * Retrofit declaration for a suspending multipart POST to the uploads path, decoded into an
 * AttachmentResponse.
 */
package com.solravia.messenger.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UploadApi {
    /**
     * durationMs defaults to null, and Retrofit leaves out null parts, so duration_ms is sent only
     * when given.
     */
    @Multipart
    @POST("uploads")
    suspend fun upload(
        @Part file: MultipartBody.Part,
        @Part("duration_ms") durationMs: RequestBody? = null,
    ): AttachmentResponse
}
