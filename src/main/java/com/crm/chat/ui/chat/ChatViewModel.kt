/*
 * Holds the state of one chat screen: chat details, the message list and the results of send, edit
 * and delete, each as a private MutableLiveData behind a read-only LiveData. initialize must run
 * before anything else, because it builds the lateinit repository that every other method uses. It
 * then loads the chat and messages once and starts a loop that reloads messages every second.
 * hasChatChanged and hasMessagesChanged block republishing of equal data, so observers fire only
 * on real changes. Each user action sets Loading, calls the repository and sets Success or Error.
 * Send, edit and delete then reload messages from the server rather than patching the list
 * locally.
 */
package com.crm.chat.ui.chat

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.model.Chat
import com.crm.chat.data.model.ChatMessage
import com.crm.chat.data.model.SendMessageRequest
import com.crm.chat.data.model.UpdateMessageRequest
import com.crm.chat.data.repository.ChatRepository
import com.crm.chat.ui.main.MainViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {
    private val _chatState = MutableLiveData<ChatState>()
    val chatState: LiveData<ChatState> = _chatState

    private val _messagesState = MutableLiveData<MessagesState>()
    val messagesState: LiveData<MessagesState> = _messagesState

    private val _sendMessageState = MutableLiveData<SendMessageState>()
    val sendMessageState: LiveData<SendMessageState> = _sendMessageState

    private val _editMessageState = MutableLiveData<EditMessageState>()
    val editMessageState: LiveData<EditMessageState> = _editMessageState

    private val _deleteMessageState = MutableLiveData<DeleteMessageState>()
    val deleteMessageState: LiveData<DeleteMessageState> = _deleteMessageState

    /**
     * Assigned only in initialize. Any call that reaches the repository before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatRepository: ChatRepository
    /**
     * Read only by loadMessages, to decide whether new messages should notify the chat list.
     */
    private var isChatActive = false
    /**
     * -1 until initialize runs. Every repository call passes this id.
     */
    private var chatId: Long = -1L
    private var pollingJob: Job? = null
    private var previousMessages: List<ChatMessage> = emptyList()
    /**
     * Compared with each message's chatUserId and with its status entries in markMessagesAsRead to
     * pick out messages that are unread by this user.
     */
    private var currentUserId: Long = -1L

    /**
     * The repository must be assigned before the three calls below, since each launches coroutines
     * that use it.
     */
    fun initialize(serverUrl: String, token: String, apiKey: String, chatId: Long, currentUserId: Long) {
        this.chatId = chatId
        this.currentUserId = currentUserId
        val apiClient = ApiClient(serverUrl, apiKey, token)
        this.chatRepository = ChatRepository(apiClient)

        loadChat()
        loadMessages()
        startPolling()
    }

    private fun loadChat() {
        viewModelScope.launch {
            // Called only from initialize, so chat details are fetched once and not polled.
            chatRepository.getChat(chatId)
                .onSuccess { chat ->
                    // Only update if chat data has changed to avoid unnecessary UI rebuilds
                    val currentChat = (_chatState.value as? ChatState.Success)?.chat
                    // The first success always publishes. Later results publish only when a
                    // compared field differs, for example when unseenCount goes from 3 to 0.
                    if (currentChat == null || hasChatChanged(currentChat, chat)) {
                        _chatState.value = ChatState.Success(chat)
                    }
                }
                .onFailure { exception ->
                    // Only update error state if not already in error state
                    if (_chatState.value !is ChatState.Error) {
                        // Repeated failures keep the first Error value, so observers are not
                        // re-triggered with the same failure.
                        _chatState.value = ChatState.Error(exception.message ?: "Failed to load chat")
                    }
                }
        }
    }

    private fun loadMessages() {
        viewModelScope.launch {
            // Sorting by createdAt (ascending) keeps the order stable, so hasMessagesChanged can
            // compare lists position by position.
            chatRepository.getChatMessages(chatId)
                .onSuccess { chatMessagesResponse ->
                    val sortedMessages = chatMessagesResponse.messages.sortedBy { it.createdAt }

                    // Always update UI on first load (when not in success state)
                    val isFirstLoad = _messagesState.value !is MessagesState.Success
                    // Empty list when the state is null, Loading or Error. In those cases
                    // isFirstLoad is also true.
                    val currentMessages = (_messagesState.value as? MessagesState.Success)?.messages ?: emptyList()

                    // When the state is not yet Success, a result with zero messages still
                    // publishes Success(empty) and ends the loading state.
                    if (isFirstLoad || hasMessagesChanged(currentMessages, sortedMessages)) {
                        println("DEBUG: Messages changed or initial load, updating UI (${sortedMessages.size} messages)")
                        previousMessages = sortedMessages
                        _messagesState.value = MessagesState.Success(sortedMessages)
                        // New messages arrived while the chat is not in the foreground
                        if (!isFirstLoad && !isChatActive && sortedMessages.size > currentMessages.size) {
                            // Fires only on growth while the screen is inactive. Example: 5 shown,
                            // poll returns 6, isChatActive false, so notify. Going from 6 to 5
                            // after a delete does not notify.
                            MainViewModel.getInstance().notifyChatUpdated(chatId)
                        }
                    } else {
                        println("DEBUG: Messages unchanged, skipping UI update")
                    }
                }
                .onFailure { exception ->
                    if (_messagesState.value == null || _messagesState.value is MessagesState.Loading) {
                        // Initial load failed: show an empty list instead of staying in loading state
                        println("DEBUG: Initial messages load failed, setting empty list to avoid hanging")
                        // A failed initial or refresh load shows an empty list instead of an
                        // error, so the screen leaves the loading state.
                        _messagesState.value = MessagesState.Success(emptyList())
                    } else if (_messagesState.value !is MessagesState.Error) {
                        // Reached when the state is Success. The next successful poll sees a
                        // non-Success state and treats it as a first load, republishing
                        // unconditionally.
                        _messagesState.value = MessagesState.Error(exception.message ?: "Failed to load messages")
                    }
                }
        }
    }

    /**
     * The screen calls this as it gains or loses focus. Only the new-message notification in
     * loadMessages depends on it.
     */
    fun setChatActive(active: Boolean) {
        isChatActive = active
    }

    fun sendMessage(text: String, replyToMessage: ChatMessage? = null, fileIds: List<String>? = null) {
        // Set synchronously before launching, so observers see Loading even if the request
        // finishes quickly.
        _sendMessageState.value = SendMessageState.Loading

        viewModelScope.launch {
            val request = SendMessageRequest(
                text = text,
                replyToId = replyToMessage?.id,
                fileIds = fileIds
            )

            // The server's returned message is published as the send result, but the list itself
            // refreshes through loadMessages.
            chatRepository.sendMessage(chatId, request)
                .onSuccess { message ->
                    _sendMessageState.value = SendMessageState.Success(message)
                    // Reload messages to show the new message
                    loadMessages()
                }
                .onFailure { exception ->
                    _sendMessageState.value = SendMessageState.Error(exception.message ?: "Failed to send message")
                }
        }
    }

    /**
     * Uploads first, then sends a message carrying the uploaded file ids. Both steps report
     * through sendMessageState.
     */
    fun sendFileMessage(fileUri: Uri, contentResolver: ContentResolver) {
        _sendMessageState.value = SendMessageState.Loading

        viewModelScope.launch {
            try {
                // First, upload the file
                val uploadResult = chatRepository.uploadFile(fileUri, contentResolver)

                // Runs inside the coroutine, so the nested sendMessage below may suspend here.
                uploadResult.onSuccess { uploadedFiles ->
                    if (uploadedFiles.isNotEmpty()) {
                        // Then send message with file IDs
                        val fileIds = uploadedFiles.map { it.id }
                        // The message carries only the file ids from the upload response, in the
                        // order they came back.
                        val request = SendMessageRequest(
                            text = "", // Empty text for file messages
                            fileIds = fileIds
                        )

                        chatRepository.sendMessage(chatId, request)
                            .onSuccess { message ->
                                _sendMessageState.value = SendMessageState.Success(message)
                                // Reload messages to show the new message
                                loadMessages()
                            }
                            .onFailure { exception ->
                                _sendMessageState.value = SendMessageState.Error(exception.message ?: "Failed to send file message")
                            }
                    } else {
                        // An upload that succeeds but returns no files is treated as an error, and
                        // no message is sent.
                        _sendMessageState.value = SendMessageState.Error("No files uploaded")
                    }
                }.onFailure { exception ->
                    _sendMessageState.value = SendMessageState.Error(exception.message ?: "Failed to upload file")
                }
            } catch (e: Exception) {
                // Covers exceptions thrown outside the Result chain, including from inside its
                // callbacks.
                _sendMessageState.value = SendMessageState.Error(e.message ?: "Unexpected error")
            }
        }
    }

    /**
     * Works only on the list currently shown. If messages are Loading, Error or not yet loaded,
     * nothing is sent.
     */
    fun markMessagesAsRead() {
        val currentMessages = _messagesState.value
        if (currentMessages is MessagesState.Success) {
            // Messages whose chatUserId equals the signed-in user's id are treated as their own
            // and never marked read.
            // A message counts as unread when someone else sent it and it has no "seen" status
            // from this user. A null statuses list counts as unread through the ?: true fallback.
            val unreadMessageIds = currentMessages.messages
                .filter { message ->
                    message.chatUserId != currentUserId &&
                    (message.statuses?.none { status ->
                        status.chatUserId == currentUserId && status.status == "seen"
                    } ?: true)
                }
                .map { it.id }

            // Skips the network call when every message is the user's own or already seen.
            if (unreadMessageIds.isNotEmpty()) {
                viewModelScope.launch {
                    // Failure is only logged. The same ids will be collected again on the next
                    // call, since nothing local marks them seen.
                    chatRepository.markMessagesAsRead(chatId, unreadMessageIds)
                        .onSuccess {
                            // Let the chat list refresh this chat
                            MainViewModel.getInstance().notifyChatUpdated(chatId)
                        }
                        .onFailure { exception ->
                            println("DEBUG: Failed to mark messages as read: ${exception.message}")
                        }
                }
            }
        }
    }

    /**
     * Resetting to Loading makes the next load count as first, so it publishes unconditionally,
     * and a failure yields an empty list instead of Error.
     */
    fun refreshMessages() {
        previousMessages = emptyList()
        _messagesState.value = MessagesState.Loading
        loadMessages()
    }

    /**
     * Returns true on the first differing UI-relevant field. Users are compared by count first.
     * The zip then checks id, userId and role pairwise; it stops at the shorter list, which is
     * safe because equal sizes were already required.
     */
    private fun hasChatChanged(currentChat: Chat, newChat: Chat): Boolean {
        // Compare key fields that would affect the UI
        return currentChat.id != newChat.id ||
               currentChat.title != newChat.title ||
               currentChat.type != newChat.type ||
               currentChat.createdAt != newChat.createdAt ||
               currentChat.updatedAt != newChat.updatedAt ||
               currentChat.unseenCount != newChat.unseenCount ||
               currentChat.hasAccess != newChat.hasAccess ||
               // Compare users array sizes and basic user info
               (currentChat.users?.size ?: 0) != (newChat.users?.size ?: 0) ||
               (currentChat.users?.zip(newChat.users ?: emptyList())?.any { (current, new) ->
                   current.id != new.id || current.userId != new.userId || current.role != new.role
               } == true) ||
               // Compare last message
               (currentChat.lastMessage == null) != (newChat.lastMessage == null) ||
               (currentChat.lastMessage != null && newChat.lastMessage != null &&
                (currentChat.lastMessage.id != newChat.lastMessage.id ||
                 currentChat.lastMessage.text != newChat.lastMessage.text ||
                 currentChat.lastMessage.chatUserId != newChat.lastMessage.chatUserId ||
                 currentChat.lastMessage.createdAt != newChat.lastMessage.createdAt))
    }

    /**
     * Compares position by position, relying on both lists being sorted by createdAt. Example:
     * same 10 ids but message 4 was edited, so text differs and it returns true.
     */
    private fun hasMessagesChanged(currentMessages: List<ChatMessage>, newMessages: List<ChatMessage>): Boolean {
        if (currentMessages.size != newMessages.size) return true

        // Compare each message's key fields that affect UI display
        for (i in currentMessages.indices) {
            val current = currentMessages[i]
            val new = newMessages[i]

            if (current.id != new.id ||
                current.text != new.text ||
                current.chatUserId != new.chatUserId ||
                current.createdAt != new.createdAt) {
                return true
            }

            // Compare files
            val currentFiles = current.files ?: emptyList()
            val newFiles = new.files ?: emptyList()
            // A file added to or removed from an existing message counts as a change even if the
            // message fields match.
            if (currentFiles.size != newFiles.size) return true

            for (j in currentFiles.indices) {
                val currentFile = currentFiles[j]
                val newFile = newFiles[j]
                if (currentFile.id != newFile.id ||
                    currentFile.fileName != newFile.fileName ||
                    currentFile.fileType != newFile.fileType) {
                    return true
                }
            }

            // Compare reply info
            val currentReply = current.replyTo
            val newReply = new.replyTo
            // A reply gained or lost is a change. When both replies exist, only id and text are
            // compared.
            if ((currentReply == null) != (newReply == null)) return true
            if (currentReply != null && newReply != null) {
                if (currentReply.id != newReply.id || currentReply.text != newReply.text) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Each tick calls loadMessages, which launches its own coroutine, so the loop does not wait
     * for the request. Slow responses can overlap with later polls.
     */
    private fun startPolling() {
        pollingJob = viewModelScope.launch {
            while (true) {
                // The first reload comes one second after initialize, which has already started
                // its own load.
                delay(1000) // Poll every second
                loadMessages()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the polling loop when the ViewModel is discarded.
        pollingJob?.cancel()
    }

    /**
     * Same flow as sendMessage, reported through editMessageState, with a reload after success to
     * show the new text.
     */
    fun editMessage(messageId: Long, newText: String) {
        _editMessageState.value = EditMessageState.Loading

        viewModelScope.launch {
            val request = UpdateMessageRequest(text = newText)

            chatRepository.updateMessage(chatId, messageId, request)
                .onSuccess { updatedMessage ->
                    _editMessageState.value = EditMessageState.Success(updatedMessage)
                    // Reload messages to show the updated message
                    loadMessages()
                }
                .onFailure { exception ->
                    _editMessageState.value = EditMessageState.Error(exception.message ?: "Failed to edit message")
                }
        }
    }

    /**
     * Success carries no payload. The list update comes from the reload, and the reload does not
     * trigger the new-message notification, because the count shrinks.
     */
    fun deleteMessage(messageId: Long) {
        _deleteMessageState.value = DeleteMessageState.Loading

        viewModelScope.launch {
            chatRepository.deleteMessage(chatId, messageId)
                .onSuccess {
                    _deleteMessageState.value = DeleteMessageState.Success
                    // Reload messages to remove the deleted message
                    loadMessages()
                }
                .onFailure { exception ->
                    _deleteMessageState.value = DeleteMessageState.Error(exception.message ?: "Failed to delete message")
                }
        }
    }
}
