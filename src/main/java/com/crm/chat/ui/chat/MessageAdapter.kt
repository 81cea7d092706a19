/*
 * Renders a chat conversation as a RecyclerView list in which each row shows either a sent or a
 * received card, chosen by comparing the message author's resolved user id with the current user
 * id kept in shared preferences. MessageAdapter builds a ChatRepository only when a server URL,
 * token and API key are all supplied, and hands it, with the screen's callbacks, to every
 * MessageViewHolder it creates. A holder fills in the reply quote, the first attachment (as an
 * image preview or a file link), the text and the timestamp, and sends taps back through the
 * callbacks. Image previews and file downloads go through the repository in the hosting screen's
 * lifecycle scope, and a downloaded file can then be saved to Downloads through MediaStore, direct
 * file access or app-private storage, depending on the Android version. MessageDiffCallback lets
 * ListAdapter match rows by message id and redraw a row when the message's data changes.
 */
package com.crm.chat.ui.chat

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.model.ChatMessage
import com.crm.chat.data.model.ChatUserItem
import com.crm.chat.data.repository.ChatRepository
import com.crm.chat.databinding.ItemMessageBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Every callback is optional, and a null callback makes the matching tap do nothing. Downloads
 * cast the row's context to LifecycleOwner, and dialogs need it to be an Activity, so the
 * RecyclerView should be inflated with the hosting activity's context.
 */
class MessageAdapter(
    private val getUserName: (Long) -> String,
    private val chatUsers: List<ChatUserItem>? = null,
    private val onScrollToMessage: ((Long) -> Unit)? = null,
    private val onReplyToMessage: ((ChatMessage) -> Unit)? = null,
    private val onEditMessage: ((ChatMessage) -> Unit)? = null,
    private val onDeleteMessage: ((ChatMessage) -> Unit)? = null,
    serverUrl: String? = null,
    token: String? = null,
    apiKey: String? = null
) : ListAdapter<ChatMessage, MessageAdapter.MessageViewHolder>(MessageDiffCallback()) {
    
    /**
     * One formatter is shared by every holder this adapter creates. It is only used from bind,
     * which RecyclerView calls on the UI thread.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    /**
     * All three values must be non-null to get a repository. When any is missing, file taps do
     * nothing and image loading goes straight to its failure path. ApiClient takes the API key
     * before the token, unlike the order of this constructor's parameters.
     */
    private val chatRepository: ChatRepository? = if (serverUrl != null && token != null && apiKey != null) {
        val apiClient = ApiClient(serverUrl, apiKey, token)
        ChatRepository(apiClient)
    } else null
    
    /**
     * There is one view type: every row inflates both the sent and the received card, and bind
     * hides whichever one does not apply. attachToRoot is false because RecyclerView attaches the
     * view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val binding = ItemMessageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // Holders get the adapter's shared formatter, repository and callbacks, so none of them
        // are rebuilt per row.
        return MessageViewHolder(binding, dateFormat, getUserName, chatUsers, onScrollToMessage, onReplyToMessage, chatRepository, onEditMessage, onDeleteMessage)
    }
    
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // Holders are recycled, so bind must set every view it touches, including visibilities and
        // listeners, or the previous message's state would stay on screen.
        holder.bind(getItem(position))
    }
    
    /**
     * Holds one row's views and all per-row behaviour: layout choice, image caching, file download
     * and save, and the edit/delete dialog.
     */
    class MessageViewHolder(
        private val binding: ItemMessageBinding,
        private val dateFormat: SimpleDateFormat,
        private val getUserName: (Long) -> String,
        private val chatUsers: List<ChatUserItem>?,
        private val onScrollToMessage: ((Long) -> Unit)?,
        private val onReplyToMessage: ((ChatMessage) -> Unit)?,
        private val chatRepository: ChatRepository?,
        private val onEditMessage: ((ChatMessage) -> Unit)?,
        private val onDeleteMessage: ((ChatMessage) -> Unit)?
    ) : RecyclerView.ViewHolder(binding.root) {
        
        /**
         * Companion members are shared by every holder of every adapter instance.
         */
        companion object {
            /**
             * This request code is passed to requestPermissions, so the result of the request
             * arrives in the activity's onRequestPermissionsResult under this code.
             */
            private const val STORAGE_PERMISSION_REQUEST_CODE = 2001
            /**
             * requestStoragePermission records the file and name here while the permission prompt
             * is shown. A second request made before the first is answered replaces the earlier
             * pair.
             */
            private var pendingFileSave: Pair<java.io.File, String>? = null
        }
        
        // Cache for preloaded images: URL -> Cached file
        private val imageCache = mutableMapOf<String, java.io.File>()
        /**
         * The image this holder's row shows now; a download that ends after the row was rebound
         * to another message leaves the row alone.
         */
        private var boundImageUrl: String? = null
        
        /**
         * imageCache belongs to this holder instance, so entries are not shared between holders
         * and are lost when the holder is discarded. Exactly one of onSuccess or onFailure is
         * called, unless the row was rebound to another message before the download ended:
         * onFailure covers a missing repository, a failed Result and a thrown exception alike. The
         * coroutine runs on Main in the screen's lifecycle scope (the repository moves the download
         * itself to IO), so both callbacks may touch views directly.
         */
        private fun loadImageToCache(
            imageUrl: String,
            fileName: String,
            onSuccess: (java.io.File) -> Unit,
            onFailure: (() -> Unit)? = null
        ) {
            // Records the URL this row now expects, so that the check after the suspended download
            // can tell whether the row was rebound in the meantime.
            boundImageUrl = imageUrl
            // Check cache first
            val cachedFile = imageCache[imageUrl]
            // A cache entry counts only if its file still exists on disk. An entry whose file is
            // gone is dropped, and the image is downloaded again.
            if (cachedFile != null && cachedFile.exists()) {
                onSuccess(cachedFile)
                return
            } else if (cachedFile != null) {
                imageCache.remove(imageUrl)
            }
            
            // Without a repository nothing can be downloaded, so the caller's fallback, which
            // loads the URL directly, runs at once.
            if (chatRepository == null) {
                onFailure?.invoke()
                return
            }
            
            // Download to cache in background
            (binding.root.context as androidx.lifecycle.LifecycleOwner).lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                // Any exception from the download, including a failed cast or an unknown context,
                // lands in the catch below rather than crashing the row.
                try {
                    val context = binding.root.context
                    // Suspends until the repository has written the file, and yields a Result
                    // instead of throwing for ordinary download failures.
                    val result = chatRepository.downloadFile(imageUrl, fileName, context)
                    // bind sets boundImageUrl to null and loadImageToCache sets it to the new URL.
                    // If the value changed while downloading, this row now shows another message,
                    // so the file is neither cached nor drawn.
                    if (boundImageUrl != imageUrl) return@launch
                    
                    // Only a successful download is cached. A failure leaves no entry, so the next
                    // bind of the same image tries the download again.
                    result.fold(
                        onSuccess = { cacheFile ->
                            imageCache[imageUrl] = cacheFile
                            onSuccess(cacheFile)
                        },
                        onFailure = {
                            // If cache download fails, still try Glide with URL
                            Log.w("MessageAdapter", "Failed to download image to cache: ${it.message}")
                            onFailure?.invoke()
                        }
                    )
                } catch (e: Exception) {
                    // A screen that is gone cancels its downloads: nothing is left to show them.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    // Exceptions are rechecked against the bound URL before the fallback runs, for
                    // the same reason as the guard after the download.
                    Log.e("MessageAdapter", "Error downloading image to cache", e)
                    if (boundImageUrl == imageUrl) onFailure?.invoke()
                }
            }
        }
        
        /**
         * Treats a file as an image when either its extension or its declared MIME type matches.
         * For example, "Photo.JPG" is lowercased to "jpg" and matches, and a name without an
         * extension but with fileType "image/png" also matches. Anything else, such as
         * "image/svg+xml", falls through to the file-link layout.
         */
        private fun isImageFile(file: com.crm.chat.data.model.ChatMessageFile): Boolean {
            val fileName = file.fileName?.lowercase() ?: ""
            val fileType = file.fileType?.lowercase() ?: ""
            
            // Check by extension
            val imageExtensions = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
            // A name with no dot yields "", which matches no extension, so only the MIME check can
            // then succeed.
            val extension = fileName.substringAfterLast(".", "")
            if (imageExtensions.contains(extension)) {
                return true
            }
            
            // Check by MIME type
            val imageMimeTypes = listOf("image/jpeg", "image/png", "image/gif", "image/bmp", "image/webp")
            if (imageMimeTypes.contains(fileType)) {
                return true
            }
            
            return false
        }
        
        /**
         * Decides the side first, fills the reply quote, then fills exactly one card. The views of
         * the hidden card are left as they were, because the card itself is GONE.
         */
        fun bind(message: ChatMessage) {
            // Cleared on every bind so that an image download still running for this row's
            // previous message is discarded, even when the new message has no image.
            boundImageUrl = null
            // Find the user for this message
            val messageUser = chatUsers?.find { it.id == message.chatUserId }
            // message.chatUserId is a chat user id; map it to the actual user id
            val messageUserId = messageUser?.userId ?: message.chatUserId
            // Read on every bind. When the key was never written, the fixed default in this call
            // decides which messages count as sent.
            val currentUserId = binding.root.context.getSharedPreferences("crm_chat_prefs", android.content.Context.MODE_PRIVATE)
                .getLong("current_user_id", 12033923L)
            // Compares the resolved user id, not the chat user id, with the stored current user
            // id.
            val isFromMe = messageUserId == currentUserId
            
            // Format timestamp
            val timestamp = formatTimestamp(message.createdAt)
            
            // Show quoted message if this is a reply
            if (message.replyTo != null) {
                // The quoted author goes through the same chat-user-to-user mapping as the message
                // author, with the same fallback to the raw id.
                val quotedUser = chatUsers?.find { it.id == message.replyTo.chatUserId }
                // Get the actual user ID, not chat user ID
                val quotedMessageUserId = quotedUser?.userId ?: message.replyTo.chatUserId
                // A quote written by the current user is labelled "Я" instead of by name, matching
                // the label used on the sent timestamp.
                val quotedMessageUserName = if (quotedMessageUserId == currentUserId) {
                    "Я"
                } else {
                    // getUserName is the adapter's lookup function and is given the resolved user
                    // id.
                    getUserName(quotedMessageUserId)
                }
                
                // The quote is placed in the card on the outer message's side, whoever wrote the
                // quoted message.
                if (isFromMe) {
                    // Show in sent message card
                    binding.sentReplyIndicator.visibility = View.VISIBLE
                    binding.sentReplySenderText.text = quotedMessageUserName
                    binding.sentReplyMessageText.text = message.replyTo.text
                    // Make reply indicator clickable
                    binding.sentReplyIndicator.setOnClickListener {
                        // Passes the quoted message's id, so the screen can scroll to the original
                        // message rather than to the reply.
                        onScrollToMessage?.invoke(message.replyTo.id)
                    }
                } else {
                    // Show in received message card
                    binding.receivedReplyIndicator.visibility = View.VISIBLE
                    binding.receivedReplySenderText.text = quotedMessageUserName
                    binding.receivedReplyMessageText.text = message.replyTo.text
                    // Make reply indicator clickable
                    binding.receivedReplyIndicator.setOnClickListener {
                        onScrollToMessage?.invoke(message.replyTo.id)
                    }
                }
            } else {
                // Hide all reply indicators
                binding.sentReplyIndicator.visibility = View.GONE
                // Both indicators are hidden on rows without a reply, so a recycled row never
                // keeps an earlier quote.
                binding.receivedReplyIndicator.visibility = View.GONE
            }
            
            // Sent messages hide the sender name and show the time with a read mark in
            // timestampText. Received messages do the reverse.
            if (isFromMe) {
                // Message from me - show as sent message (right-aligned)
                binding.sentMessageCard.visibility = View.VISIBLE
                binding.receivedMessageCard.visibility = View.GONE
                binding.senderNameText.visibility = View.GONE
                
                // Show attached files if any
                if (!message.files.isNullOrEmpty()) {
                    // Only the first attachment is shown. Any further files in the list are not
                    // displayed in the row.
                    val firstFile = message.files.first()
                    if (isImageFile(firstFile)) {
                        // Show image preview
                        binding.sentImagePreview.visibility = View.VISIBLE
                        binding.sentFileLayout.visibility = View.GONE
                        
                        // Load image with Glide - prefer local cache, fallback to URL
                        val imageUrl = "${chatRepository?.baseUrl}/api/storage/file/${firstFile.fileId}"
                        // Both callbacks ask Glide for a 400×400 centre-cropped image, whether it
                        // comes from the cached file or straight from the URL.
                        loadImageToCache(
                            imageUrl,
                            firstFile.fileName ?: "image",
                            onSuccess = { cacheFile ->
                                Glide.with(binding.sentImagePreview.context)
                                    .load(cacheFile)
                                    .override(400, 400)
                                    .centerCrop()
                                    .into(binding.sentImagePreview)
                            },
                            onFailure = {
                                // Fallback to URL if cache fails
                                Glide.with(binding.sentImagePreview.context)
                                    .load(imageUrl)
                                    .override(400, 400)
                                    .centerCrop()
                                    .into(binding.sentImagePreview)
                            }
                        )
                        
                        // Make image clickable to open full screen
                        binding.sentImagePreview.setOnClickListener {
                            // Opens the viewer with the remote URL, not the cached file.
                            openImageViewer(imageUrl, firstFile.fileName ?: "image")
                        }
                    } else {
                        // Show file attachment layout
                        binding.sentFileLayout.visibility = View.VISIBLE
                        binding.sentImagePreview.visibility = View.GONE
                        // The label falls back to "Unknown file", while the name used for saving
                        // falls back to "file".
                        binding.sentFileNameText.text = firstFile.fileName ?: "Unknown file"
                        
                        // Make file clickable
                        binding.sentFileNameText.setOnClickListener {
                            // Both the name text and the paperclip start the same two-endpoint
                            // download.
                            downloadFile(firstFile.fileId, firstFile.fileName ?: "file")
                        }
                        // Also make paperclip clickable - find it by traversing
                        val layout = binding.sentFileLayout
                        // The paperclip is taken to be the layout's first child. If that child is
                        // not a TextView, the cast yields null and only the name text reacts to
                        // taps.
                        if (layout.childCount > 0) {
                            val paperclip = layout.getChildAt(0) as? android.widget.TextView
                            paperclip?.setOnClickListener {
                                downloadFile(firstFile.fileId, firstFile.fileName ?: "file")
                            }
                        }
                    }
                } else {
                    // With no attachment, both the preview and the file layout are hidden, so a
                    // recycled row keeps no stale attachment.
                    binding.sentFileLayout.visibility = View.GONE
                    binding.sentImagePreview.visibility = View.GONE
                }
                
                // Show message text
                binding.sentMessageText.text = message.text
                // Adjust padding based on whether there are files or not
                if (!message.files.isNullOrEmpty() && message.text.isNotBlank()) {
                    // setPadding takes pixels. With an attachment above the text, the top padding
                    // is 0 so the text sits right under the file. Without one, all four sides get
                    // 12.
                    binding.sentMessageText.setPadding(12, 0, 12, 12)
                } else {
                    binding.sentMessageText.setPadding(12, 12, 12, 12)
                }
                // Hide message text only if there is neither text nor files
                if (message.text.isBlank() && !message.files.isNullOrEmpty()) {
                    // Blank text with an attachment keeps the text view visible, while blank text
                    // with no attachment hides it. Only a row with neither text nor a file
                    // collapses the text view.
                    binding.sentMessageText.visibility = View.VISIBLE
                } else if (message.text.isBlank() && message.files.isNullOrEmpty()) {
                    binding.sentMessageText.visibility = View.GONE
                } else {
                    binding.sentMessageText.visibility = View.VISIBLE
                }
                
                // Set click listener for reply (clickable entire message)
                binding.sentMessageCard.setOnClickListener {
                    // A single tap on a sent or received card both starts a reply, and long press
                    // adds edit and delete, which only sent cards offer.
                    onReplyToMessage?.invoke(message)
                }
                
                // Set long click listener for edit/delete menu
                binding.sentMessageCard.setOnLongClickListener {
                    // Returning true consumes the long press, so the single-tap reply listener
                    // does not fire as well.
                    showMessageActionsDialog(message)
                    true
                }
                
                // Check if message has been read by others
                val isRead = message.statuses?.any { 
                    // A message counts as read when any status is "seen" from a chat user other
                    // than its author. For example, only the author's own "seen" gives false, and
                    // one "seen" from another participant gives true. Null statuses give false.
                    it.status == "seen" && it.chatUserId != message.chatUserId 
                } ?: false
                
                // Set timestamp with read mark
                val readMark = if (isRead) " ✓" else ""
                // The read mark is appended after the closing bracket, so the label ends with " ✓"
                // only when the message has been read.
                binding.timestampText.text = "Я ($timestamp)$readMark"
                binding.timestampText.visibility = View.VISIBLE
                
            } else {
                // Message from others - show as received message (left-aligned)
                binding.sentMessageCard.visibility = View.GONE
                binding.receivedMessageCard.visibility = View.VISIBLE
                // Received rows hide timestampText and put the time in senderNameText instead.
                binding.timestampText.visibility = View.GONE
                
                // Resolved before the attachment handling so the same name feeds both the log line
                // and the sender label.
                val userName = getUserName(messageUserId)
                
                // Show attached files if any
                if (!message.files.isNullOrEmpty()) {
                    val firstFile = message.files.first()
                    if (isImageFile(firstFile)) {
                        // Show image preview
                        binding.receivedImagePreview.visibility = View.VISIBLE
                        binding.receivedFileLayout.visibility = View.GONE
                        
                        // Load image with Glide - prefer local cache, fallback to URL
                        val imageUrl = "${chatRepository?.baseUrl}/api/storage/file/${firstFile.fileId}"
                        loadImageToCache(
                            imageUrl,
                            firstFile.fileName ?: "image",
                            onSuccess = { cacheFile ->
                                Glide.with(binding.receivedImagePreview.context)
                                    .load(cacheFile)
                                    .override(400, 400)
                                    .centerCrop()
                                    .into(binding.receivedImagePreview)
                            },
                            onFailure = {
                                // Fallback to URL if cache fails
                                Glide.with(binding.receivedImagePreview.context)
                                    .load(imageUrl)
                                    .override(400, 400)
                                    .centerCrop()
                                    .into(binding.receivedImagePreview)
                            }
                        )
                        
                        // Make image clickable to open full screen
                        binding.receivedImagePreview.setOnClickListener {
                            openImageViewer(imageUrl, firstFile.fileName ?: "image")
                        }
                    } else {
                        // Show file attachment layout
                        binding.receivedFileLayout.visibility = View.VISIBLE
                        binding.receivedImagePreview.visibility = View.GONE
                        binding.receivedFileNameText.text = firstFile.fileName ?: "Unknown file"
                        
                        // Make file clickable
                        binding.receivedFileNameText.setOnClickListener {
                            downloadFile(firstFile.fileId, firstFile.fileName ?: "file")
                        }
                        // Also make paperclip clickable - find it by traversing
                        val layout = binding.receivedFileLayout
                        if (layout.childCount > 0) {
                            val paperclip = layout.getChildAt(0) as? android.widget.TextView
                            paperclip?.setOnClickListener {
                                downloadFile(firstFile.fileId, firstFile.fileName ?: "file")
                            }
                        }
                    }
                } else {
                    binding.receivedFileLayout.visibility = View.GONE
                    binding.receivedImagePreview.visibility = View.GONE
                }
                
                // Show message text
                binding.receivedMessageText.text = message.text
                // Adjust padding based on whether there are files or not
                if (!message.files.isNullOrEmpty() && message.text.isNotBlank()) {
                    binding.receivedMessageText.setPadding(12, 0, 12, 12)
                } else {
                    binding.receivedMessageText.setPadding(12, 12, 12, 12)
                }
                // Hide message text only if there is neither text nor files
                if (message.text.isBlank() && !message.files.isNullOrEmpty()) {
                    binding.receivedMessageText.visibility = View.VISIBLE
                } else if (message.text.isBlank() && message.files.isNullOrEmpty()) {
                    binding.receivedMessageText.visibility = View.GONE
                } else {
                    binding.receivedMessageText.visibility = View.VISIBLE
                }
                
                // Debug logging
                println("DEBUG: Message chatUserId=${message.chatUserId} -> userId=${messageUserId} -> name: ${userName}")
                
                // Set sender name and timestamp
                binding.senderNameText.text = "$userName ($timestamp)"
                // Made visible here because the sent branch hides it, and a recycled holder may
                // have last shown a sent message.
                binding.senderNameText.visibility = View.VISIBLE
                
                // Set click listener for reply (clickable entire message)
                binding.receivedMessageCard.setOnClickListener {
                    // Received cards get no long-click listener here. A listener left from earlier
                    // binds sits on the sent card, which is hidden on this row.
                    onReplyToMessage?.invoke(message)
                }
            }
        }
        
        /**
         * Downloads the file through the repository, trying /api/storage/file/ first and, if that
         * returns a failed Result, /api/storage/download/. Either success opens the save dialog. A
         * thrown exception only shows a toast and does not try the second endpoint.
         */
        private fun downloadFile(fileId: String, fileName: String) {
            val context = binding.root.context
            // With no repository the tap does nothing, not even the toast.
            if (chatRepository == null) return
            
            // Show loading toast
            android.widget.Toast.makeText(
                context,
                "Скачивание $fileName...",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            
            // Construct download URL - try storage endpoint first
            val downloadUrl = "${chatRepository.baseUrl}/api/storage/file/$fileId"
            Log.d("FileDownload", "Download URL: $downloadUrl")
            Log.d("FileDownload", "File ID: $fileId")
            
            (binding.root.context as androidx.lifecycle.LifecycleOwner).lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                try {
                    // The repository writes the file locally and returns it. Its location is up to
                    // the repository, and the save dialog copies from it.
                    val result = chatRepository.downloadFile(downloadUrl, fileName, context)
                    
                    // Only a failed Result, not a thrown exception, moves on to the alternative
                    // endpoint.
                    result.fold(
                        onSuccess = { cacheFile ->
                            // Show save options dialog
                            showSaveFileDialog(cacheFile, fileName)
                        },
                        onFailure = { error ->
                            // If primary endpoint failed, try alternative
                            Log.w("FileDownload", "Primary endpoint failed, trying alternative", error)
                            val altDownloadUrl = "${chatRepository.baseUrl}/api/storage/download/$fileId"
                            Log.d("FileDownload", "Trying alternative URL: $altDownloadUrl")
                            tryAlternativeDownload(altDownloadUrl, fileName, context)
                        }
                    )
                } catch (e: Exception) {
                    // A screen that is gone cancels its downloads: nothing is left to show them.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    android.widget.Toast.makeText(
                        context,
                        "Ошибка скачивания: ${e.message}",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    Log.e("FileDownload", "Download error", e)
                }
            }
        }
        
        /**
         * Makes the second and last attempt, in its own coroutine on the same lifecycle scope.
         * Success leads to the same save dialog, and failure ends with a toast.
         */
        private fun tryAlternativeDownload(altDownloadUrl: String, fileName: String, context: android.content.Context) {
            // Checked again because the repository property is nullable, even though the only
            // caller has already checked it.
            if (chatRepository == null) return
            (binding.root.context as androidx.lifecycle.LifecycleOwner).lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                try {
                    // Uses the context captured by downloadFile for both the repository call and
                    // the toasts.
                    val result = chatRepository.downloadFile(altDownloadUrl, fileName, context)
                    result.fold(
                        onSuccess = { cacheFile ->
                            showSaveFileDialog(cacheFile, fileName)
                        },
                        onFailure = { error ->
                            android.widget.Toast.makeText(
                                context,
                                "Скачивание не удалось: ${error.message}",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                            Log.e("FileDownload", "Alternative download also failed", error)
                        }
                    )
                } catch (e: Exception) {
                    // A screen that is gone cancels its downloads: nothing is left to show them.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    android.widget.Toast.makeText(
                        context,
                        "Ошибка скачивания: ${e.message}",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    Log.e("FileDownload", "Alternative download error", e)
                }
            }
        }
        
        /**
         * Needs an Activity context to build the dialog. Otherwise it returns without any message,
         * and the downloaded file is left only where the repository wrote it.
         */
        private fun showSaveFileDialog(cacheFile: java.io.File, fileName: String) {
            val context = binding.root.context
            val activity = context as? android.app.Activity ?: return
            
            // Saving starts only from the positive button. Cancel leaves the downloaded file where
            // it is.
            android.app.AlertDialog.Builder(activity)
                .setTitle("Файл загружен")
                .setMessage("Сохранить '$fileName' на телефон?")
                .setPositiveButton("Сохранить") { _, _ ->
                    saveFileToPhone(cacheFile, fileName)
                }
                .setNegativeButton("Отмена", null)
                .show()
        }
        
        /**
         * Chooses the save route by platform version. Every route copies from cacheFile, so that
         * file must still exist when the user confirms.
         */
        private fun saveFileToPhone(cacheFile: java.io.File, fileName: String) {
            val context = binding.root.context
            val activity = context as? android.app.Activity
            
            // A non-Activity context cannot run the permission request, so saving stops here with
            // a toast.
            if (activity == null) {
                android.widget.Toast.makeText(
                    context,
                    "Невозможно сохранить файл: активность недоступна",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                return
            }
            
            try {
                // From Android 10 MediaStore saves to Downloads with no permission at all. Below it
                // the permission is checked first, and requestStoragePermission runs when it is
                // missing.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Android 10+ - Use MediaStore to save to Downloads
                    saveFileUsingMediaStore(cacheFile, fileName, context)
                } else {
                    // Android 9 and below - use direct file system access
                    val hasPermission = checkStoragePermission(activity)
                    // With the permission, the file is written to the public Downloads directory
                    // now. Without it, saving waits on the permission flow.
                    if (hasPermission) {
                        saveFileDirectly(cacheFile, fileName, context)
                    } else {
                        // This may save to app-private storage at once, or only start a permission
                        // request, depending on the version.
                        requestStoragePermission(activity, cacheFile, fileName)
                    }
                }
            } catch (e: Exception) {
                // Also catches the exception rethrown by saveFileToAppPrivateStorage when every
                // location has failed, so the user always sees a toast instead of a crash.
                Log.e("FileSave", "Failed to save file", e)
                android.widget.Toast.makeText(
                    context,
                    "Не удалось сохранить файл: ${e.message}",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
        
        /**
         * Copies into the public Downloads directory under the given name. outputStream truncates
         * an existing file of the same name, so that file is overwritten.
         */
        private fun saveFileDirectly(cacheFile: java.io.File, fileName: String, context: android.content.Context) {
            val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS
            )
            // Throws IOException for names that would resolve outside Downloads. saveFileToPhone's
            // catch turns that into a toast.
            val destFile = resolveInsideDir(downloadsDir, fileName)
            
            // use closes both streams even when the copy throws.
            cacheFile.inputStream().use { input ->
                destFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            
            // Notify media scanner
            android.media.MediaScannerConnection.scanFile(
                context,
                arrayOf(destFile.absolutePath),
                null,
                null
            )
            
            // The toast only shows after the copy and the scan request have been made without an
            // exception.
            android.widget.Toast.makeText(
                context,
                "Файл сохранен в Загрузки: $fileName",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
        
        /**
         * Inserts a new Downloads entry through the content resolver and streams the cached file
         * into it. Any failure, including a null Uri, falls back to app-private storage.
         */
        private fun saveFileUsingMediaStore(cacheFile: java.io.File, fileName: String, context: android.content.Context) {
            try {
                val contentResolver = context.contentResolver
                val contentValues = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    // The MIME type comes from the file name's extension, with a generic binary
                    // type for unknown ones.
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName))
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // RELATIVE_PATH places the entry under Downloads.
                        put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
                    }
                }
                
                val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                } else {
                    @Suppress("DEPRECATION")
                    contentResolver.insert(android.provider.MediaStore.Files.getContentUri("external"), contentValues)
                }
                
                // insert returns null when the provider cannot create the row. The exception
                // thrown below sends control to the private-storage fallback.
                if (uri != null) {
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        cacheFile.inputStream().use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    
                    android.widget.Toast.makeText(
                        context,
                        "File saved to Downloads: $fileName",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Thrown only to reach the catch below, which routes to the same fallback as
                    // any other failure.
                    throw java.lang.Exception("Failed to create file in Downloads")
                }
            } catch (e: Exception) {
                // Fallback to app's private storage
                saveFileToAppPrivateStorage(cacheFile, fileName, context)
            }
        }
        
        /**
         * Writes to the app's own Downloads folder under getExternalFilesDir, which needs no
         * storage permission. This is the last location tried.
         */
        private fun saveFileToAppPrivateStorage(cacheFile: java.io.File, fileName: String, context: android.content.Context) {
            try {
                val appDownloadsDir = java.io.File(context.getExternalFilesDir(null), "Downloads")
                if (!appDownloadsDir.exists()) {
                    // mkdirs also creates any missing parent directories, and its result is not
                    // checked. A directory that still does not exist makes the copy below throw.
                    appDownloadsDir.mkdirs()
                }
                
                // Applies the same name check as the public-directory save, so a name that escapes
                // the folder ends up in the catch below.
                val destFile = resolveInsideDir(appDownloadsDir, fileName)
                cacheFile.inputStream().use { input ->
                    destFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                
                android.widget.Toast.makeText(
                    context,
                    "Файл сохранен в хранилище приложения: $fileName",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                // Only the original message is kept in the new exception, without its stack trace.
                // Both callers run inside saveFileToPhone's try, whose catch reports it.
                throw java.lang.Exception("Failed to save file to any location: ${e.message}")
            }
        }
        
        /**
         * Resolves fileName against baseDir after canonicalising both, and accepts only paths
         * strictly inside baseDir. For example, with base /x/Download, "a.pdf" gives
         * /x/Download/a.pdf and passes, "../a.pdf" gives /x/a.pdf and throws, and "." gives the
         * base itself and throws.
         */
        private fun resolveInsideDir(baseDir: java.io.File, fileName: String): java.io.File {
            val base = baseDir.canonicalFile
            val dest = java.io.File(base, fileName).canonicalFile
            // Appending the separator stops a sibling such as /x/Download2/a.pdf from passing a
            // plain prefix check against /x/Download.
            if (!dest.path.startsWith(base.path + java.io.File.separator)) {
                throw java.io.IOException("Invalid file name: $fileName")
            }
            return dest
        }
        
        private fun checkStoragePermission(activity: android.app.Activity): Boolean {
            // saveFileToPhone calls this only below Android 10, where the else branch applies.
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // Android 11+ - check All Files Access permission
                android.os.Environment.isExternalStorageManager()
            } else {
                // Android 10 and below - check WRITE_EXTERNAL_STORAGE
                androidx.core.content.ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            }
        }
        
        /**
         * On Android 11 and later, this sends the user to the All Files Access settings and then
         * saves privately at once without waiting. Earlier versions only start the runtime
         * permission request and record the pending save.
         */
        private fun requestStoragePermission(activity: android.app.Activity, cacheFile: java.io.File, fileName: String) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // Android 11+ - request All Files Access permission
                android.widget.Toast.makeText(
                    activity,
                    "Пожалуйста, предоставьте разрешение на хранение в Настройках > Приложения > ${activity.packageManager.getApplicationLabel(activity.applicationInfo)} > Хранилище",
                    android.widget.Toast.LENGTH_LONG
                ).show()
                
                // Try to open the All Files Access settings for this app
                try {
                    // The package: URI opens the settings page for this app. If the intent cannot
                    // be started, the error is logged and the private save still runs.
                    val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = android.net.Uri.parse("package:${activity.packageName}")
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Log.e("Permission", "Failed to open settings", e)
                }
                
                // Fallback to app's private storage
                saveFileToAppPrivateStorage(cacheFile, fileName, activity)
            } else {
                // Android 10 and below - request WRITE_EXTERNAL_STORAGE
                androidx.core.app.ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    STORAGE_PERMISSION_REQUEST_CODE
                )
                // Recorded after the request call. Nothing in this class writes the file
                // afterwards, and whatever handles the permission result must read the pair from
                // here.
                pendingFileSave = Pair(cacheFile, fileName)
            }
        }
        
        /**
         * Takes the text after the last dot, lowercased. For example, "Report.PDF" maps to
         * application/pdf, and a name with no dot, or an unlisted extension, maps to
         * application/octet-stream.
         */
        private fun getMimeType(fileName: String): String {
            val extension = fileName.substringAfterLast(".", "").lowercase()
            return when (extension) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                "pdf" -> "application/pdf"
                "doc" -> "application/msword"
                "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                "xls" -> "application/vnd.ms-excel"
                "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                "txt" -> "text/plain"
                "mp4" -> "video/mp4"
                "mp3" -> "audio/mpeg"
                "zip" -> "application/zip"
                else -> "application/octet-stream"
            }
        }
        
        /**
         * Starts ImageViewerActivity with the image URL, the file name and, when a repository
         * exists, the server base URL. Any exception from starting the activity is logged and
         * shown as a toast.
         */
        private fun openImageViewer(imageUrl: String, fileName: String) {
            val context = binding.root.context
            try {
                val intent = android.content.Intent(context, ImageViewerActivity::class.java).apply {
                    putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, imageUrl)
                    putExtra(ImageViewerActivity.EXTRA_FILE_NAME, fileName)
                    chatRepository?.let {
                        putExtra(ImageViewerActivity.EXTRA_SERVER_URL, it.baseUrl)
                    }
                }
                // Starts the viewer from the row's context.
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e("ImageViewer", "Failed to open image viewer", e)
                android.widget.Toast.makeText(
                    context,
                    "Невозможно открыть просмотр изображений",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
        
        /**
         * Needs an Activity context and returns silently otherwise. Delete asks for a second
         * confirmation before calling onDeleteMessage.
         */
        private fun showMessageActionsDialog(message: ChatMessage) {
            val context = binding.root.context
            val activity = context as? android.app.Activity ?: return
            
            // The indexes in the when below follow this array's order, so reordering the options
            // means reordering the cases too.
            val options = arrayOf("Ответить", "Редактировать", "Удалить")
            
            android.app.AlertDialog.Builder(activity)
                .setTitle("Действия с сообщением")
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> onReplyToMessage?.invoke(message) // Ответить
                        1 -> onEditMessage?.invoke(message) // Редактировать
                        2 -> {
                            android.app.AlertDialog.Builder(activity)
                                .setTitle("Удалить сообщение")
                                .setMessage("Вы уверены, что хотите удалить это сообщение?")
                                .setPositiveButton("Удалить") { _, _ ->
                                    onDeleteMessage?.invoke(message)
                                }
                                .setNegativeButton("Отмена", null)
                                .show()
                        }
                    }
                }
                .setNegativeButton("Отмена", null)
                .show()
        }
        
        /**
         * Reads the leading part of the timestamp as yyyy-MM-dd'T'HH:mm:ss in the device's default
         * time zone and reformats it as dd.MM.yyyy HH:mm. Unparseable input shows the current time
         * instead of failing.
         */
        private fun formatTimestamp(timestamp: String): String {
            return try {
                // Parse ISO 8601 format and reformat
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                // parse(String) reads from the start of the string and ignores any trailing text,
                // such as fractional seconds or a zone suffix, so that text has no effect on the
                // shown time.
                val date = sdf.parse(timestamp)
                dateFormat.format(date ?: Date())
            } catch (e: Exception) {
                dateFormat.format(Date())
            }
        }
    }
    
    /**
     * Lets ListAdapter compute list changes: the id decides whether two items are the same row,
     * and equality decides whether it must be redrawn.
     */
    class MessageDiffCallback : DiffUtil.ItemCallback<ChatMessage>() {
        override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
            // Matching by id means an edited message updates its existing row instead of being
            // removed and added again.
            return oldItem.id == newItem.id
        }
        
        override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
            // Uses ChatMessage's equals, so any field it compares, such as text or statuses,
            // triggers a rebind when it changes.
            return oldItem == newItem
        }
    }
}
