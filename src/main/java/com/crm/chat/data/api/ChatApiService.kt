/*
 * Maps the chat backend's REST routes to suspend functions that Retrofit implements, all relative
 * to the client's base URL. Most routes are keyed by a chat id in the path, with message, status,
 * reaction and pin operations nested under it. Searches take free-form filter maps, and lists page
 * by limit and offset. An HTTP error status comes back as an unsuccessful Response rather than an
 * exception, but network failures still throw.
 */
package com.crm.chat.data.api

import com.crm.chat.data.model.Chat
import com.crm.chat.data.model.ChatMessage
import com.crm.chat.data.model.ChatMessagesResponse
import com.crm.chat.data.model.ChatProvider
import com.crm.chat.data.model.CreateContactLeadRequest
import com.crm.chat.data.model.CreateExternalChatRequest
import com.crm.chat.data.model.CreateGroupChatRequest
import com.crm.chat.data.model.CreatePersonalChatRequest
import com.crm.chat.data.model.EntityInfo
import com.crm.chat.data.model.FileUploadListResponse
import com.crm.chat.data.model.MarkMessagesReadRequest
import com.crm.chat.data.model.SendMessageRequest
import com.crm.chat.data.model.UpdateGroupChatRequest
import com.crm.chat.data.model.UpdateMessageRequest

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ChatApiService {
    
    /**
     * Paging is by offset: limit caps the page size and offset skips items, so the third page of
     * 50 is offset 100.
     */
    @GET("api/chat/chats")
    suspend fun getChats(
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0
    ): Response<List<Chat>>
    
    /**
     * Each map entry becomes one query parameter, so an empty map sends the bare path; key names
     * are not checked here.
     */
    @GET("api/chat/chats/find")
    suspend fun findChats(@QueryMap filters: Map<String, String>): Response<List<Chat>>
    
    @GET("api/chat/chats/find/full")
    suspend fun findChatsFull(@QueryMap filters: Map<String, String>): Response<List<Chat>>
    
    @GET("api/chat/chats/find/full/personal")
    suspend fun findChatsFullPersonal(@QueryMap filters: Map<String, String>): Response<List<Chat>>
    
    @GET("api/chat/chats/find/full/by-message-content")
    suspend fun findChatsByMessageContent(@QueryMap filters: Map<String, String>): Response<List<Chat>>
    
    @GET("api/chat/chats/{chatId}")
    suspend fun getChat(@Path("chatId") chatId: Long): Response<Chat>
    
    /**
     * Paging works as in getChats, but the list arrives inside a ChatMessagesResponse wrapper
     * instead of as a bare list.
     */
    @GET("api/chat/chats/{chatId}/messages")
    suspend fun getChatMessages(
        @Path("chatId") chatId: Long,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0
    ): Response<ChatMessagesResponse>
    
    @POST("api/chat/chats/{chatId}/messages")
    suspend fun sendMessage(
        @Path("chatId") chatId: Long,
        @Body request: SendMessageRequest
    ): Response<ChatMessage>
    
    @PUT("api/chat/chats/{chatId}/messages/{messageId}")
    suspend fun updateMessage(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
        @Body request: UpdateMessageRequest
    ): Response<ChatMessage>
    
    @DELETE("api/chat/chats/{chatId}/messages/{messageId}")
    suspend fun deleteMessage(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long
    ): Response<Unit>
    
    /**
     * Retrofit percent-encodes path values, so status goes out as a single segment even if it
     * holds '/' or spaces.
     */
    @PUT("api/chat/chats/{chatId}/messages/{messageId}/status/{status}")
    suspend fun updateMessageStatus(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
        @Path("status") status: String
    ): Response<Unit>
    
    /**
     * This is the bulk form: the ids go out as a JSON array body, and the reply is a list of
     * messages.
     */
    @POST("api/chat/chats/{chatId}/messages/status/{status}")
    suspend fun updateMessagesStatus(
        @Path("chatId") chatId: Long,
        @Path("status") status: String,
        @Body messageIds: List<Long>
    ): Response<List<ChatMessage>>
    
    /**
     * This route uses a literal seen segment instead of a {status} parameter, and it wraps the ids
     * in a MarkMessagesReadRequest instead of a bare array.
     */
    @POST("api/chat/chats/{chatId}/messages/status/seen")
    suspend fun markMessagesAsRead(
        @Path("chatId") chatId: Long,
        @Body request: MarkMessagesReadRequest
    ): Response<List<ChatMessage>>
    
    /**
     * No body or message ids are sent, and no response body is read; only the chat id selects what
     * is marked.
     */
    @PUT("api/chat/chats/{chatId}/status/read")
    suspend fun markAllMessagesAsRead(@Path("chatId") chatId: Long): Response<Unit>
    
    /**
     * Pin and unpin both return a Chat rather than the message, so the result must be read as a
     * chat.
     */
    @PUT("api/chat/chats/{chatId}/pin/{messageId}")
    suspend fun pinMessage(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long
    ): Response<Chat>
    
    @PUT("api/chat/chats/{chatId}/unpin/{messageId}")
    suspend fun unpinMessage(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long
    ): Response<Chat>
    
    /**
     * The reaction string, such as an emoji, is percent-encoded as a path segment. Removing it
     * later uses a numeric reaction id instead of this string.
     */
    @PUT("api/chat/chats/{chatId}/messages/{messageId}/react/{reaction}")
    suspend fun reactToMessage(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
        @Path("reaction") reaction: String
    ): Response<ChatMessage>
    
    @PUT("api/chat/chats/{chatId}/messages/{messageId}/unreact/{reactionId}")
    suspend fun unreactToMessage(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
        @Path("reactionId") reactionId: Long
    ): Response<ChatMessage>
    
    /**
     * Gson parses a bare JSON number into the Int; a body that is not numeric fails conversion.
     */
    @GET("api/chat/unseen-count")
    suspend fun getUnseenCount(): Response<Int>
    
    /**
     * Retrofit drops a null search from the query, so only limit and offset are sent then.
     */
    @GET("api/iam/users")
    suspend fun getUsers(
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0,
        @Query("search") search: String? = null
    ): Response<List<User>>
    
    /**
     * Only an offset is sent, because no limit parameter is defined for providers.
     */
    @GET("api/chat/providers")
    suspend fun getChatProviders(
        @Query("offset") offset: Int = 0
    ): Response<List<ChatProvider>>

    @POST("api/chat/chats/personal")
    suspend fun createPersonalChat(@Body request: CreatePersonalChatRequest): Response<Chat>

    @POST("api/chat/chats/group")
    suspend fun createGroupChat(@Body request: CreateGroupChatRequest): Response<Chat>

    @POST("api/chat/chats/external")
    suspend fun createExternalChat(@Body request: CreateExternalChatRequest): Response<Chat>

    /**
     * Updates use PATCH on the group path with the chat id, while creation posts to the group path
     * without one.
     */
    @PATCH("api/chat/chats/group/{chatId}")
    suspend fun updateGroupChat(
        @Path("chatId") chatId: Long,
        @Body request: UpdateGroupChatRequest
    ): Response<Chat>

    @DELETE("api/chat/chats/{chatId}")
    suspend fun deleteChat(@Path("chatId") chatId: Long): Response<Unit>

    /**
     * The reply is an EntityInfo rather than a Chat.
     */
    @POST("api/chat/chats/{chatId}/contact")
    suspend fun createContactLead(
        @Path("chatId") chatId: Long,
        @Body request: CreateContactLeadRequest
    ): Response<EntityInfo>

    /**
     * One part named "file"; the returned ids go into SendMessageRequest.fileIds.
     */
    @Multipart
    @POST("api/storage/upload")
    suspend fun uploadFile(@Part file: MultipartBody.Part): Response<FileUploadListResponse>
}
