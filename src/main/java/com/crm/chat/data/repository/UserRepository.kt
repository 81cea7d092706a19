/*
 * Loads a user by id, updates one, and uploads a user's avatar through apiClient.userApiService.
 * Each call reuses execute for its Result rules and logs under "UserRepository".
 */
package com.crm.chat.data.repository

import android.content.ContentResolver
import android.net.Uri
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.model.UpdateUserRequest
import com.crm.chat.data.model.User

/**
 * The profile calls of UserApiService, each returning Result in the style of ChatRepository.
 */
class UserRepository(private val apiClient: ApiClient) {

    suspend fun getUserById(userId: Long): Result<User> =
        execute("UserRepository", "loading user") { apiClient.userApiService.getUserById(userId) }

    suspend fun updateUser(userId: Long, request: UpdateUserRequest): Result<User> =
        execute("UserRepository", "updating user") { apiClient.userApiService.updateUser(userId, request) }

    /**
     * The avatar is sent as the same multipart "file" part that filePart builds for chat uploads,
     * so unreadable content comes back as a failure.
     */
    suspend fun uploadUserAvatar(userId: Long, uri: Uri, contentResolver: ContentResolver): Result<User> =
        execute("UserRepository", "uploading avatar") { apiClient.userApiService.uploadUserAvatar(userId, filePart(uri, contentResolver)) }
}
