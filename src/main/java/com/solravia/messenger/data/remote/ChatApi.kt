/*
 * Retrofit interface that maps chat listing, chat creation, message paging and sending, member
 * management, user search and TURN credentials to typed DTOs. Each method is a suspend call, so
 * callers run it inside a coroutine. Non-2xx replies surface as thrown HttpException.
 */
package com.solravia.messenger.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatApi {

    @GET("chats")
    suspend fun listChats(): ChatsResponse

    @POST("chats")
    suspend fun createDirect(@Body body: CreateChatRequest): CreateChatResponse

    @POST("chats/group")
    suspend fun createGroup(@Body body: CreateGroupChatRequest): CreateChatResponse

    @GET("chats/{id}/messages")
    suspend fun messages(
        @Path("id") chatId: Long,
        @Query("before_id") beforeId: Long? = null,
        @Query("limit") limit: Int = 50,
    ): MessagesResponse

    @POST("chats/{id}/messages")
    suspend fun send(
        @Path("id") chatId: Long,
        @Body body: SendMessageRequest,
    ): SendMessageResponse

    @GET("chats/{id}/members")
    suspend fun members(@Path("id") chatId: Long): ChatMembersResponse

    /**
     * Unit return discards the reply body, so any 2xx status counts as success.
     */
    @POST("chats/{id}/members")
    suspend fun addMember(
        @Path("id") chatId: Long,
        @Body body: AddMemberRequest,
    )

    /**
     * Both ids fill the path; for example, (7, 3) becomes chats/7/members/3.
     */
    @DELETE("chats/{id}/members/{userId}")
    suspend fun removeMember(
        @Path("id") chatId: Long,
        @Path("userId") userId: Long,
    )

    /**
     * Retrofit URL-encodes query into q.
     */
    @GET("users/search")
    suspend fun searchUsers(@Query("q") query: String): SearchUsersResponse

    @GET("turn")
    suspend fun turnCredentials(): TurnCredentialsDto
}
