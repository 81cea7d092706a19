package com.crm.chat.ui.main

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.api.User
import com.crm.chat.data.model.Chat
import com.crm.chat.data.repository.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chat list and the address book. Most screens share one instance through getInstance();
 * nothing works before initialize has built the repository.
 */
class MainViewModel : ViewModel() {

    sealed class ChatsState {
        object Loading : ChatsState()
        data class Success(val chats: List<Chat>) : ChatsState()
        data class Error(val message: String) : ChatsState()
    }

    sealed class AddressBookState {
        object Loading : AddressBookState()
        data class Success(val users: List<User>) : AddressBookState()
        data class Error(val message: String) : AddressBookState()
    }

    private val _chatsState = MutableLiveData<ChatsState>()
    val chatsState: LiveData<ChatsState> = _chatsState

    private val _addressBookState = MutableLiveData<AddressBookState>()
    val addressBookState: LiveData<AddressBookState> = _addressBookState

    private var chatRepository: ChatRepository? = null
    private var usersById: Map<Long, User> = emptyMap()
    private var pollingJob: Job? = null
    private var badgeUpdateCallback: ((Int, String?, String?, String?) -> Unit)? = null

    /**
     * Rebuilds the client for the given credentials and reloads the address book; polling is
     * left to ensurePollingIsActive, so calling this again starts no second loop.
     */
    fun initialize(context: Context, serverUrl: String, token: String, apiKey: String) {
        chatRepository = ChatRepository(ApiClient(serverUrl, apiKey, token))
        loadAddressBook()
    }

    fun refreshChats() {
        _chatsState.value = ChatsState.Loading
        loadChats()
    }

    fun ensurePollingIsActive() {
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            while (true) {
                delay(POLLING_INTERVAL_MS)
                loadChats()
            }
        }
    }

    fun notifyChatUpdated(chatId: Long) {
        loadChats()
    }

    fun setBadgeUpdateCallback(callback: (unreadCount: Int, lastSender: String?, lastMessage: String?, senderAvatar: String?) -> Unit) {
        badgeUpdateCallback = callback
    }

    fun getUserName(userId: Long): String = usersById[userId]?.name ?: "User $userId"

    fun getUserAvatarUrl(userId: Long): String? = usersById[userId]?.avatarUrl

    fun getUsers(query: String?): LiveData<Result<List<User>>> = liveData {
        emit(chatRepository?.getUsers(query) ?: Result.failure(IllegalStateException(NOT_SIGNED_IN)))
    }

    fun createPersonalChat(providerId: Long, companionId: Long) =
        changeThenRefresh("Не удалось создать чат") { it.createPersonalChat(providerId, companionId) }

    fun createGroupChat(providerId: Long, participantIds: List<Long>, title: String, entityId: Long?) =
        changeThenRefresh("Не удалось создать чат") { it.createGroupChat(providerId, participantIds, title, entityId) }

    fun createExternalChat(title: String, entityId: Long?) =
        changeThenRefresh("Не удалось создать чат") { it.createExternalChat(title, entityId) }

    fun deleteChat(chatId: Long) = changeThenRefresh("Не удалось удалить чат") { it.deleteChat(chatId) }

    /**
     * Runs one change on the server, then reloads the list; a failure becomes the Error state.
     */
    private fun changeThenRefresh(failure: String, change: suspend (ChatRepository) -> Result<*>) {
        val repository = chatRepository ?: return
        viewModelScope.launch {
            change(repository)
                .onSuccess { refreshChats() }
                .onFailure { _chatsState.value = ChatsState.Error(it.message ?: failure) }
        }
    }

    /**
     * Loads the list without a Loading state first, so polling does not blank the screen.
     */
    private fun loadChats() {
        val repository = chatRepository ?: return
        viewModelScope.launch {
            repository.getChats()
                .onSuccess { chats ->
                    _chatsState.value = ChatsState.Success(chats)
                    updateBadge(chats)
                }
                .onFailure { _chatsState.value = ChatsState.Error(it.message ?: "Не удалось загрузить чаты") }
        }
    }

    private fun loadAddressBook() {
        val repository = chatRepository ?: return
        _addressBookState.value = AddressBookState.Loading
        viewModelScope.launch {
            repository.getUsers(null)
                .onSuccess { users ->
                    usersById = users.associateBy { it.id }
                    _addressBookState.value = AddressBookState.Success(users)
                }
                .onFailure { _addressBookState.value = AddressBookState.Error(it.message ?: "Не удалось загрузить пользователей") }
        }
    }

    /**
     * Hands on the total unread count and, for the unread chat with the newest last message, who
     * wrote it, what and their avatar.
     */
    private fun updateBadge(chats: List<Chat>) {
        val callback = badgeUpdateCallback ?: return
        val unreadCount = chats.sumOf { it.unseenCount }
        val newest = chats.filter { it.unseenCount > 0 && it.lastMessage != null }
            .maxByOrNull { it.lastMessage!!.createdAt }
        val message = newest?.lastMessage
        val sender = message?.let { m -> newest.users?.find { it.id == m.chatUserId } }
        val senderId = sender?.userId ?: message?.chatUserId
        callback(unreadCount, sender?.name ?: senderId?.let { getUserName(it) }, message?.text, senderId?.let { getUserAvatarUrl(it) })
    }

    companion object {
        private const val POLLING_INTERVAL_MS = 5_000L
        private const val NOT_SIGNED_IN = "Не выполнен вход"
        private var instance: MainViewModel? = null

        fun getInstance(): MainViewModel = instance ?: MainViewModel().also { instance = it }
    }
}
