/*
 * Declares Retrofit calls that read and update a user and that upload or delete the user's avatar,
 * each keyed by the id path segment. User here is the one imported from the model package. As
 * suspend functions returning Response, HTTP error codes come back as unsuccessful responses
 * rather than exceptions.
 */
package com.crm.chat.data.api

import com.crm.chat.data.model.UpdateUserRequest
import com.crm.chat.data.model.User
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

interface UserApiService {
    @GET("api/iam/users/{id}")
    suspend fun getUserById(@Path("id") userId: Long): Response<User>

    @PUT("api/iam/users/{id}")
    suspend fun updateUser(
        @Path("id") userId: Long,
        @Body request: UpdateUserRequest
    ): Response<User>

    /**
     * The caller builds the file part, including its form field name.
     */
    @Multipart
    @POST("api/iam/users/{id}/avatar")
    suspend fun uploadUserAvatar(
        @Path("id") userId: Long,
        @Part file: MultipartBody.Part
    ): Response<User>

    @DELETE("api/iam/users/{id}/avatar")
    suspend fun removeUserAvatar(
        @Path("id") userId: Long
    ): Response<User>
}
