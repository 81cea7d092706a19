package com.crm.chat.data.repository

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Runs a blocking OkHttp call on the caller's thread, so callers must invoke it off the main
 * thread; every failure, including I/O errors, comes back as Result.failure.
 */
suspend fun downloadFile(downloadUrl: String, fileName: String, repository: ChatRepository, context: Context): Result<File> {
        return try {
            Log.d("ChatRepository", "Download request URL: $downloadUrl")
            Log.d("ChatRepository", "Download file name: $fileName")
            
            val request = okhttp3.Request.Builder()
                .url(downloadUrl)
                .addHeader("X-Api-Key", repository.apiClient.apiKey ?: "") // Добавляем X-Api-Key в заголовки
                .build()
            
            // Logs only whether a key exists, never its value.
            Log.d("ChatRepository", "Request headers: X-Api-Key=${if (repository.apiClient.apiKey.isNullOrEmpty()) "<none>" else "***"}")

            val response = repository.apiClient.okHttpClientInstance.newCall(request).execute()
            Log.d("ChatRepository", "Response code: ${response.code}")
            Log.d("ChatRepository", "Response message: ${response.message}")

            if (!response.isSuccessful) {
                Log.e("ChatRepository", "Download failed with code: ${response.code}, message: ${response.message}")
                // Reading the error body consumes and closes it.
                Log.e("ChatRepository", "Error response body: ${response.body?.string()}")
                return Result.failure(Exception("Download failed: ${response.code} - ${response.message}"))
            }

            val inputStream = response.body?.byteStream()
            if (inputStream == null) {
                Log.e("ChatRepository", "Empty response body")
                return Result.failure(Exception("Empty response body"))
            }

            // Создаем временный файл в кэше
            val cacheDir = context.cacheDir.canonicalFile
            val cacheFile = File(cacheDir, "temp_$fileName")
            // Rejects names that resolve outside the cache directory, such as "../x" or names with
            // separators, after canonicalizing both paths; the trailing separator stops a sibling
            // like "cache2" from matching.
            if (!cacheFile.canonicalPath.startsWith(cacheDir.path + File.separator)) {
                Log.e("ChatRepository", "Invalid file name: $fileName")
                return Result.failure(Exception("Invalid file name"))
            }
            // An existing file with the same name is overwritten; a failed copy leaves a partial
            // file behind.
            cacheFile.outputStream().use { output ->
                inputStream.copyTo(output)
            }

            Log.d("ChatRepository", "File saved to cache: ${cacheFile.absolutePath}, size: ${cacheFile.length()} bytes")
            Result.success(cacheFile)
        } catch (e: Exception) {
            Log.e("ChatRepository", "Error downloading file", e)
            Result.failure(e)
        }
    }
