/*
 * Shows one chat image full screen and lets the user save it to the shared Downloads collection.
 * onCreate reads the image URL and name from the launching intent and the server URL, token and
 * API key from shared preferences. loadImage then fetches the file through ChatRepository on the
 * IO dispatcher and hands it to Glide, or has Glide load the URL itself when credentials are
 * missing or the fetch fails. The fetched file is kept in cachedImageFile so a later save can
 * reuse it. Saving copies that file out through MediaStore on Android 10 and newer, or straight
 * into the Downloads directory on older releases.
 */
package com.crm.chat.ui.chat

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.repository.ChatRepository
import com.crm.chat.databinding.ActivityImageViewerBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageViewerActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityImageViewerBinding
    
    /**
     * Stays empty when the intent has no URL extra, and then loadImage draws nothing.
     */
    private var imageUrl: String = ""
    /**
     * Used both as the toolbar title and as the name of the saved copy; falls back to "image" when
     * the extra is absent.
     */
    private var fileName: String = ""
    /**
     * Written only by a successful fetch on the main thread and null until then; an existing file
     * lets both display and save skip another download.
     */
    private var cachedImageFile: File? = null
    private var serverUrl: String? = null
    private var token: String? = null
    private var apiKey: String? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply theme before super.onCreate
        val prefs = getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE)
        // The stored int goes straight to setDefaultNightMode, so "theme_mode" must hold an
        // AppCompatDelegate MODE_NIGHT_* value.
        val themeMode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(themeMode)
        
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL) ?: ""
        fileName = intent.getStringExtra(EXTRA_FILE_NAME) ?: "image"
        // Credentials come from the same preferences file as the theme, not from the intent.
        serverUrl = prefs.getString("server_url", null)
        token = prefs.getString("auth_token", null)
        apiKey = prefs.getString("api_key", null)
        
        binding.toolbarTitle.text = fileName
        
        // Load image - download to cache if not already cached
        loadImage()
        
        binding.backButton.setOnClickListener {
            finish()
        }
        
        binding.downloadButton.setOnClickListener {
            downloadImage()
        }
    }
    
    private fun loadImage() {
        // With no URL there is nothing to fetch, so the image view is left blank.
        if (imageUrl.isEmpty()) return
        
        // If we already have cached file, use it
        if (cachedImageFile?.exists() == true) {
            displayImageFromCache(cachedImageFile!!)
            return
        }
        
        // Download to cache
        downloadImageToCache()
    }
    
    private fun downloadImageToCache() {
        val serverUrl = serverUrl
        // This path needs only the server URL and API key; a missing token is passed on as an
        // empty string.
        if (serverUrl.isNullOrEmpty() || apiKey.isNullOrEmpty()) {
            // Fallback to Glide direct loading
            Glide.with(this)
                .load(imageUrl)
                .into(binding.imageView)
            return
        }
        
        val apiClient = ApiClient(serverUrl, apiKey ?: "", this.token ?: "")
        val repository = ChatRepository(apiClient)
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Failures can arrive two ways: as a failed Result, handled in fold, or as a
                // thrown exception, handled by the catch. Both end in the same direct Glide load
                // of imageUrl.
                val result = repository.downloadFile(imageUrl, fileName, this@ImageViewerActivity)
                
                // The result is handled on the main thread because Glide targets a view here and
                // cachedImageFile is also read from click handlers on that thread. Once the screen
                // is destroyed its scope is cancelled, and a late result is dropped there.
                withContext(Dispatchers.Main) {
                    result.fold(
                        onSuccess = { file ->
                            cachedImageFile = file
                            displayImageFromCache(file)
                        },
                        onFailure = { e ->
                            // Fallback to Glide direct loading
                            Log.w("ImageViewer", "Failed to download image to cache: ${e.message}")
                            Glide.with(this@ImageViewerActivity)
                                .load(imageUrl)
                                .into(binding.imageView)
                        }
                    )
                }
            } catch (e: Exception) {
                // Switches back to the main thread before logging and touching the view, matching
                // the success path.
                withContext(Dispatchers.Main) {
                    Log.e("ImageViewer", "Error downloading image to cache", e)
                    // Fallback to Glide direct loading
                    Glide.with(this@ImageViewerActivity)
                        .load(imageUrl)
                        .into(binding.imageView)
                }
            }
        }
    }
    
    /**
     * Glide replaces whatever the image view showed before with the local file.
     */
    private fun displayImageFromCache(file: File) {
        Glide.with(this)
            .load(file)
            .into(binding.imageView)
    }
    
    /**
     * Any cached file goes straight to saving. Otherwise the image is fetched again with the same
     * repository call, and on success the new file is cached and then saved.
     */
    private fun downloadImage() {
        // If we have cached file, use it, otherwise download first
        if (cachedImageFile?.exists() == true) {
            showSaveDialog(cachedImageFile!!, fileName)
            return
        }
        
        // Download image and then show save dialog
        val serverUrl = serverUrl
        // This check is stricter than the display path: the token is also required. If anything is
        // missing, a toast is shown and the button is left enabled.
        if (serverUrl.isNullOrEmpty() || token.isNullOrEmpty() || apiKey.isNullOrEmpty()) {
            Toast.makeText(this, "Невозможно скачать: отсутствуют учетные данные", Toast.LENGTH_SHORT).show()
            return
        }
        
        val apiClient = ApiClient(serverUrl, apiKey ?: "", token ?: "")
        val repository = ChatRepository(apiClient)
        
        // Disabled so the fetch cannot be started twice; it is re-enabled after a save and on
        // every failure branch.
        binding.downloadButton.isEnabled = false
        Toast.makeText(this, "Скачивание ${fileName}...", Toast.LENGTH_SHORT).show()
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val result = repository.downloadFile(imageUrl, fileName, this@ImageViewerActivity)
                
                withContext(Dispatchers.Main) {
                    result.fold(
                        onSuccess = { file ->
                            cachedImageFile = file
                            showSaveDialog(file, fileName)
                        },
                        onFailure = { e ->
                            Toast.makeText(this@ImageViewerActivity, "Скачивание не удалось: ${e.message}", Toast.LENGTH_SHORT).show()
                            resetDownloadButton()
                        }
                    )
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ImageViewerActivity, "Ошибка скачивания: ${e.message}", Toast.LENGTH_SHORT).show()
                    resetDownloadButton()
                }
            }
        }
    }
    
    /**
     * Chooses the save route by SDK level. The catch also handles the exception thrown when
     * MediaStore returns no row, and any stream error from either route, so the button is
     * re-enabled after those too.
     */
    private fun showSaveDialog(file: File, fileName: String) {
        try {
            // MediaStore API on Android 10 and newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveFileUsingMediaStore(file, fileName)
            } else {
                // For older versions, save directly to Downloads folder
                saveFileDirectly(file, fileName)
            }
        } catch (e: Exception) {
            android.util.Log.e("ImageSave", "Failed to save image", e)
            Toast.makeText(this, "Не удалось сохранить изображение: ${e.message}", Toast.LENGTH_SHORT).show()
            resetDownloadButton()
        }
    }
    
    private fun saveFileDirectly(file: File, fileName: String) {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // A file with the same name in Downloads is opened for writing and truncated, so it gets
        // overwritten.
        val destFile = File(downloadsDir, fileName)
        
        // use closes both streams even if the copy throws. The exception then goes up to
        // showSaveDialog.
        file.inputStream().use { input ->
            destFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        
        // Register the file with the media scanner
        MediaScannerConnection.scanFile(this, arrayOf(destFile.absolutePath), null, null)
        Toast.makeText(this, "Изображение сохранено в Загрузки: $fileName", Toast.LENGTH_LONG).show()
        resetDownloadButton()
    }
    
    private fun saveFileUsingMediaStore(file: File, fileName: String) {
        val resolver: ContentResolver = contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substringAfterLast(".", "").lowercase()) ?: "image/*")
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Puts the new entry under Downloads instead of the collection's default location.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
        }
        
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            resolver.insert(MediaStore.Files.getContentUri("external"), contentValues)
        }
        
        // A null uri means the insert created no entry. In that case the elvis throws, and the
        // error toast comes from showSaveDialog.
        uri?.let {
            resolver.openOutputStream(it)?.use { output ->
                file.inputStream().use { input ->
                    input.copyTo(output)
                }
            }
            Toast.makeText(this, "Изображение сохранено в Загрузки: $fileName", Toast.LENGTH_LONG).show()
            resetDownloadButton()
        } ?: throw Exception("Failed to create file in Downloads")
    }
    
    /**
     * resetDownloadButton is the only place that turns the download button back on.
     */
    private fun resetDownloadButton() {
        binding.downloadButton.isEnabled = true
    }
    
    /**
     * onCreate reads EXTRA_IMAGE_URL and EXTRA_FILE_NAME from the starting intent.
     */
    companion object {
        const val EXTRA_IMAGE_URL = "image_url"
        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_SERVER_URL = "server_url"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_API_KEY = "api_key"
    }
}
