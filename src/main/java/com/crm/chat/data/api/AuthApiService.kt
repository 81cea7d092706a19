/*
 * Declares three login routes that all post the same LoginRequest body and return the AuthResponse
 * inside a Response, so callers must check the status and body themselves.
 */
package com.crm.chat.data.api

import com.crm.chat.data.model.AuthResponse
import com.crm.chat.data.model.LoginRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApiService {
    
    @POST("api/iam/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>
    
    @POST("api/iam/auth/login-ext")
    suspend fun loginExtension(@Body request: LoginRequest): Response<AuthResponse>
    
    @POST("api/iam/auth/login-site")
    suspend fun loginSite(@Body request: LoginRequest): Response<AuthResponse>
}
