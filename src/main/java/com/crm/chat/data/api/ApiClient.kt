/*
 * Builds one OkHttp client and one Retrofit instance for a base URL and exposes service proxies
 * created from them. Everything is lazy: the first service access builds Retrofit, which builds
 * the client, and later accesses reuse both. The key and token are fixed at construction, so
 * changing either needs a new ApiClient. Each request passes through logging, then the key header,
 * then the Authorization header, in the order they are added.
 */
package com.crm.chat.data.api

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(
    val baseUrl: String,
    val apiKey: String? = null,
    val token: String? = null
) {
    
    private val okHttpClient: OkHttpClient by lazy {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BASIC level logs only each call's method, URL, status and size: no headers or bodies,
            // so no password, token or key.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        
        val clientBuilder = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
        
        // A null, empty or whitespace-only key adds no interceptor, so requests then carry no
        // x-api-key header.
        if (!apiKey.isNullOrBlank()) {
            clientBuilder.addInterceptor(Interceptor { chain ->
                val originalRequest = chain.request()
                val newRequest = originalRequest.newBuilder()
                    .addHeader("x-api-key", apiKey)
                    .build()
                chain.proceed(newRequest)
            })
        }

        // The same rule applies to the token; for example, the token abc yields the header
        // "Authorization: Bearer abc".
        if (!token.isNullOrBlank()) {
            clientBuilder.addInterceptor(Interceptor { chain ->
                val originalRequest = chain.request()
                val newRequest = originalRequest.newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .build()
                chain.proceed(newRequest)
            })
        }
        
        clientBuilder.build()
    }
    
    /**
     * Retrofit.Builder.baseUrl throws on an invalid URL, or on a URL with a path that lacks a
     * trailing '/'. That error appears on first service access, not in the constructor.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    
    val authApiService: AuthApiService by lazy {
        retrofit.create(AuthApiService::class.java)
    }
    
    val chatApiService: ChatApiService by lazy {
        retrofit.create(ChatApiService::class.java)
    }
    
    val userApiService: UserApiService by lazy {
        retrofit.create(UserApiService::class.java)
    }
    
    val userProfileApiService: UserProfileApiService by lazy {
        retrofit.create(UserProfileApiService::class.java)
    }
    
    /**
     * Returns the same client the services use, so requests made through it get the same headers
     * and timeouts.
     */
    fun getOkHttpClientInstance(): OkHttpClient = okHttpClient
}
