/*
 * Reads a user's profile and partially updates it through Retrofit suspend calls on one profile
 * path.
 */
package com.crm.chat.data.api

import com.crm.chat.data.model.UpdateUserProfileRequest
import com.crm.chat.data.model.UserProfile
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path

interface UserProfileApiService {
    @GET("api/iam/users/{id}/profile")
    suspend fun getUserProfile(@Path("id") userId: Long): Response<UserProfile>

    /**
     * This returns Response<Unit>, so no profile comes back; call getUserProfile again to see the
     * result.
     */
    @PATCH("api/iam/users/{id}/profile")
    suspend fun updateUserProfile(
        @Path("id") userId: Long,
        @Body request: UpdateUserProfileRequest
    ): Response<Unit>
}
