/*
 * Shows a single chat. It reads the chat id from the launching intent and the server address,
 * token and key from shared preferences, passes them to ChatViewModel, and then renders whatever
 * its LiveData states publish. ChatState fills the toolbar title and avatar and rebuilds the
 * MessageAdapter with the chat's users; MessagesState feeds that adapter and decides whether the
 * list follows new messages. The send button takes one of three paths (edit, text with an optional
 * file upload, or file only), driven by reply, edit and file fields that long-press callbacks and
 * the file picker set. A send success arms a flag and requests a refresh, so the next messages
 * update scrolls to the bottom, and everything stays behind a progress bar until both the chat and
 * its messages have loaded.
 */
package com.crm.chat.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.crm.chat.R
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.model.ChatMessage
import com.crm.chat.data.model.ChatUserItem
import com.crm.chat.data.repository.ChatRepository
import com.crm.chat.databinding.ActivityChatBinding
import com.crm.chat.ui.main.MainViewModel

import java.io.File

import kotlinx.coroutines.launch

/**
 * Keeps the composer state between callbacks. replyingToMessage also holds the message being
 * edited while isEditingMessage is true, so cancelReply leaves both modes with one call.
 */
class ChatActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityChatBinding
    /**
     * Obtained through viewModels(), so the instance outlives configuration changes, while
     * initialize is called again on every onCreate that gets past the checks.
     */
    private val viewModel: ChatViewModel by viewModels()
    /**
     * Taken from MainViewModel.getInstance() rather than this activity's ViewModel store. It
     * supplies cached user names and avatar URLs and receives notifyChatUpdated after a send.
     */
    private val mainViewModel: MainViewModel = MainViewModel.getInstance()
    /**
     * Assigned only in setupMessageAdapter, which runs on each ChatState.Success. The messages and
     * address-book observers and scrollToBottom check ::messageAdapter.isInitialized before
     * touching it.
     */
    private lateinit var messageAdapter: MessageAdapter
    /**
     * Null until chatState first succeeds. Each new adapter receives it, and
     * getUserNameFromChatUsers searches it to turn a message's chatUserId into a user id.
     */
    private var chatUsers: List<ChatUserItem>? = null
    
    // Reply state
    private var replyingToMessage: ChatMessage? = null
    
    // File upload state
    private var selectedFileUri: Uri? = null
    /**
     * Set together with selectedFileUri in handleFileSelection and cleared together in
     * clearFileSelection; the attachment indicator shows only while both are non-null.
     */
    private var selectedFileName: String? = null
    
    // Edit state
    private var isEditingMessage = false
    
    // Scroll state
    private var shouldScrollAfterRefresh = false
    
    // Loading state tracking
    private var isChatLoaded = false
    /**
     * updateLoadingState reveals the screen only when this flag and isChatLoaded are both true.
     * Either observer resetting its flag hides the content again.
     */
    private var areMessagesLoaded = false
    
    /**
     * Closes the screen before any observer is attached if the chat id is absent or any of the
     * three saved credentials is missing or empty, so the view model is never initialized without
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Get chat ID from intent
        val chatId = intent.getLongExtra("chat_id", -1L)
        // getLongExtra returns the given default of -1 when the extra is absent, and that value is
        // taken to mean no chat was requested.
        if (chatId == -1L) {
            finish()
            return
        }
        
        // Check authentication
        val sharedPrefs = getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE)
        val authToken = sharedPrefs.getString("auth_token", null)
        val serverUrl = sharedPrefs.getString("server_url", null)
        val apiKey = sharedPrefs.getString("api_key", null)
        
        if (authToken.isNullOrEmpty() || serverUrl.isNullOrEmpty() || apiKey.isNullOrEmpty()) {
            finish()
            return
        }
        
        // Initialize ViewModel
        viewModel.initialize(serverUrl, authToken, apiKey, chatId, getCurrentUserId())
        
        // Views are prepared before the observers are registered, so the custom toolbar layout and
        // the list's layout manager exist before any state is rendered; the chatState observer
        // later looks that layout up by child index.
        setupViews()
        observeViewModel()
        observeAddressBook()
    }
    
    /**
     * Wires the toolbar, list and buttons but does not create the adapter, which has to wait for
     * the chat so it can receive chatUsers.
     */
    private fun setupViews() {
        // Setup toolbar
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false) // Скрываем стандартный заголовок
            setDisplayHomeAsUpEnabled(false) // Убираем стандартную стрелку
        }
        
        // Inflate custom toolbar layout
        val customToolbar = layoutInflater.inflate(R.layout.toolbar_chat, binding.toolbar, false)
        // The layout was inflated with attachToRoot false, so it is added here explicitly; the
        // chatState observer fetches it later with getChildAt(0).
        binding.toolbar.addView(customToolbar)
        
        // Setup back button
        val backButton = customToolbar.findViewById<ImageButton>(R.id.backButton)
        backButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        
        binding.messagesRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@ChatActivity).apply {
                // stackFromEnd keeps a short message list anchored to the bottom, next to the
                // input field, instead of at the top.
                stackFromEnd = true
            }
            
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Every scroll event re-tests whether the last item is visible; that one test
                    // both marks messages read and toggles the scroll-to-bottom button.
                    checkAndMarkMessagesAsRead()
                    updateScrollToBottomFabVisibility()
                }
            })
        }
        
        // Setup send button
        binding.sendButton.setOnClickListener {
            // Trimmed, so input made only of spaces or line breaks counts as empty on every path
            // below.
            val messageText = binding.messageEditText.text.toString().trim()
            // Copied to a local val so the null check below can smart-cast. In edit mode this is
            // the message being edited, not a reply target.
            val editingMessage = replyingToMessage
            
            // Edit mode takes precedence over everything else. A selected file is neither sent nor
            // cleared while editing, and an empty field only shows a toast.
            if (isEditingMessage && editingMessage != null) {
                // Редактируем существующее сообщение
                if (messageText.isNotEmpty()) {
                    // cancelReply afterwards leaves edit mode and hides the indicator, so the next
                    // press sends a new message again.
                    viewModel.editMessage(editingMessage.id, messageText)
                    binding.messageEditText.text?.clear()
                    cancelReply()
                } else {
                    Toast.makeText(this, "Пожалуйста, введите сообщение", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Отправляем новое сообщение
                if (messageText.isNotEmpty() && selectedFileUri != null) {
                    // Отправляем текст + файл
                    uploadFileAndSendMessage(messageText)
                } else if (messageText.isNotEmpty()) {
                    // Отправляем только текст
                    viewModel.sendMessage(messageText, replyingToMessage)
                    // sendMessage receives replyingToMessage before cancelReply clears it, so the
                    // reply reference goes out with this message.
                    binding.messageEditText.text?.clear()
                    cancelReply()
                } else if (selectedFileUri != null) {
                    // Отправляем только файл
                    viewModel.sendFileMessage(selectedFileUri!!, contentResolver)
                    // The file-only path sends through the view model directly and without a reply
                    // reference, and it clears the selection immediately; the text-plus-file path
                    // clears it only after a successful upload.
                    clearFileSelection()
                } else {
                    Toast.makeText(this, "Пожалуйста, введите сообщение или выберите файл", Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // Setup reply cancel button
        binding.replyCancelButton.setOnClickListener {
            cancelReply()
        }
        
        // Setup file cancel button
        binding.fileCancelButton.setOnClickListener {
            clearFileSelection()
        }
        
        // Setup attach button
        binding.attachButton.setOnClickListener {
            openFilePicker()
        }
        
        // Setup scroll to bottom FAB
        binding.scrollToBottomFab.setOnClickListener {
            scrollToBottom()
        }
        
    }
    
    /**
     * The adapter is built again every time the chat loads, so it always captures the current
     * chatUsers; it is refilled at once from the messages already loaded.
     */
    private fun setupMessageAdapter() {
        // Credentials are read from preferences again rather than taken from onCreate's locals.
        // onCreate has already required them to be non-empty, and here they are passed on as
        // nullable strings.
        val sharedPrefs = getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE)
        val serverUrl = sharedPrefs.getString("server_url", null)
        val apiKey = sharedPrefs.getString("api_key", null)
        val authToken = sharedPrefs.getString("auth_token", null)
        
        // The callbacks send item actions back into this activity: tapping a reply quote scrolls
        // to the original, and long-press actions start a reply, start an edit or delete the
        // message.
        messageAdapter = MessageAdapter(
            getUserName = { userId -> mainViewModel.getUserName(userId) },
            chatUsers = chatUsers,
            onScrollToMessage = { messageId ->
                // Прокручиваем к сообщению на которое сделан reply
                scrollToMessage(messageId)
            },
            onReplyToMessage = { message ->
                // Ответ на сообщение через long press
                startReplyToMessage(message)
            },
            onEditMessage = { message ->
                // Начинаем редактирование сообщения
                startEditMessage(message)
            },
            onDeleteMessage = { message ->
                // Удаляем сообщение
                deleteMessage(message)
            },
            serverUrl = serverUrl,
            token = authToken,
            apiKey = apiKey
        )
        
        // Replacing the adapter resets what is shown. The messages observer does nothing until
        // this has run, because of the isInitialized checks, so messages that arrived before the
        // chat are shown here: polling republishes only changes.
        binding.messagesRecyclerView.adapter = messageAdapter
        (viewModel.messagesState.value as? MessagesState.Success)?.let { messageAdapter.submitList(it.messages) }
    }
    
    /**
     * Registers five lifecycle-bound observers. ChatState and MessagesState decide what is shown;
     * the three action states only report results, except that a send success also triggers a
     * refresh.
     */
    private fun observeViewModel() {
        viewModel.chatState.observe(this) { state ->
            when (state) {
                is ChatState.Loading -> {
                    isChatLoaded = false
                    updateLoadingState()
                }
                is ChatState.Success -> {
                    val chat = state.chat
                    val users = chat.users
                    // Chat loaded successfully
                    
                    isChatLoaded = true
                    // Must be assigned before setupMessageAdapter, which hands the current list to
                    // the new adapter.
                    chatUsers = users
                    
                    // Обновляем адаптер сообщений с новыми пользователями чата
                    setupMessageAdapter()
                    
                    // Устанавливаем заголовок чата
                    val chatTitle = when {
                        // Title priority is the chat's own title, then, for a personal chat with
                        // at least two users, the other participant's name, then a generic
                        // personal label, and otherwise "Чат" followed by the chat id.
                        chat.title != null -> chat.title
                        chat.type == "personal" && users != null && users.size >= 2 -> {
                            // Находим другого пользователя (не текущего)
                            val currentUserId = getCurrentUserId()
                            
                            // In a personal chat with exactly two users this is the other
                            // participant. If every entry has the current user's id, otherUser is
                            // null and the title becomes "Personal Chat".
                            val otherUser = users.find { it.userId != currentUserId }
                            otherUser?.let { user ->
                                val cachedUserName = mainViewModel.getUserName(user.userId)
                                
                                // Если есть кэшированное имя, используем его, иначе форматируем данные из API
                                when {
                                    // getUserName's result equal to "User <id>" is treated as
                                    // meaning no cached name; any other value is shown unchanged,
                                    // and only then is the name from the chat data used.
                                    cachedUserName != "User ${user.userId}" -> {
                                        // Используем кэшированное имя как есть
                                        cachedUserName
                                    }
                                    user.name != null -> {
                                        // Преобразуем "Имя Фамилия" -> "Фамилия Имя"
                                        val nameParts = user.name.trim().split(" ")
                                        if (nameParts.size >= 2) {
                                            "${nameParts[1]} ${nameParts[0]}"
                                        } else {
                                            user.name
                                        }
                                    }
                                    else -> {
                                        // Просто показываем значение по умолчанию
                                        "Personal Chat"
                                    }
                                }
                            } ?: "Personal Chat"
                        }
                        // Reached by personal chats that have no title and either null users or
                        // fewer than two of them.
                        chat.type == "personal" -> "Личный чат"
                        else -> "Чат ${chat.id}"
                    }
                    
                    // Устанавливаем заголовок в custom toolbar
                    val customToolbar = binding.toolbar.getChildAt(0)
                    val chatNameTextView = customToolbar.findViewById<TextView>(R.id.chatNameTextView)
                    chatNameTextView.text = chatTitle
                    
                    // Загружаем аватарку собеседника для персональных чатов
                    if (chat.type == "personal" && users != null && users.size >= 2) {
                        val currentUserId = getCurrentUserId()
                        val otherUser = users.find { it.userId != currentUserId }
                        otherUser?.let { user ->
                            loadChatAvatar(user.userId, customToolbar)
                        }
                    } else {
                        // Групповой чат - используем иконку
                        val chatAvatarImageView = customToolbar.findViewById<ImageView>(R.id.chatAvatarImageView)
                        chatAvatarImageView.setImageResource(R.drawable.ic_group_chat)
                    }
                    
                    // Runs after the title and adapter are in place, so if messages are already
                    // loaded the toolbar appears with its content filled.
                    updateLoadingState()
                }
                is ChatState.Error -> {
                    // Error loading chat
                    isChatLoaded = false
                    updateLoadingState()
                    Toast.makeText(this, state.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // Any state other than Success, such as loading or an error, clears areMessagesLoaded and
        // hides the screen again.
        viewModel.messagesState.observe(this) { state ->
            when (state) {
                is MessagesState.Success -> {
                    // Сообщения успешно загружены
                    areMessagesLoaded = true
                    
                    // Проверяем, находимся ли мы внизу списка ДО обновления сообщений
                    val isAtBottom = if (::messageAdapter.isInitialized) {
                        // Measured before submitList changes itemCount. With 10 items and item 9
                        // visible, 9 >= 9 is true and the list follows the new messages; with only
                        // item 5 visible it is false and the scroll position is left alone.
                        val layoutManager = binding.messagesRecyclerView.layoutManager as LinearLayoutManager
                        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                        lastVisibleItemPosition >= messageAdapter.itemCount - 1
                    } else {
                        true
                    }
                    
                    if (::messageAdapter.isInitialized) {
                        // If the adapter is not built yet, setupMessageAdapter shows this list
                        // once it is.
                        messageAdapter.submitList(state.messages)
                        
                        // Если нужно прокрутить после отправки сообщения
                        if (shouldScrollAfterRefresh) {
                            // The flag is consumed on the first messages update after a send. The
                            // scroll is posted so it runs after the current layout pass has taken
                            // in the submitted list.
                            shouldScrollAfterRefresh = false
                            binding.messagesRecyclerView.post {
                                scrollToBottom()
                            }
                        } else if (isAtBottom) {
                            // Если мы были внизу и не нужно принудительно прокручивать, остаемся внизу
                            // все еще внизу, автоматически скроллим к новому последнему сообщению
                            binding.messagesRecyclerView.post {
                                // Jumps to the new last index, and because the user is already at
                                // the bottom, the new messages are marked read straight away.
                                binding.messagesRecyclerView.scrollToPosition(state.messages.size - 1)
                                // Отмечаем сообщения как прочитанные после автоскролла
                                viewModel.markMessagesAsRead()
                            }
                        }
                        // Если не внизу, не трогаем позицию прокрутки пользователя
                    }
                    updateLoadingState()
                }
                
                else -> {
                    // Hides the content again, but the adapter keeps its last list until the next
                    // Success arrives.
                    areMessagesLoaded = false
                    updateLoadingState()
                }
            }
        }
        
        // A success notifies MainViewModel with the chat id re-read from the intent, arms
        // shouldScrollAfterRefresh and requests a refresh. The actual scroll happens in the
        // messagesState observer when that refresh is published.
        viewModel.sendMessageState.observe(this) { state ->
            when (state) {
                is SendMessageState.Success -> {
                    // Notify about the chat update
                    mainViewModel.notifyChatUpdated(intent.getLongExtra("chat_id", -1L))
                    
                    // Устанавливаем флаг для прокрутки вниз после обновления сообщений
                    shouldScrollAfterRefresh = true
                    // Сообщение отправлено
                    viewModel.refreshMessages()
                }
                is SendMessageState.Error -> {
                    // Ошибка отправки сообщения
                    Toast.makeText(this, "Не удалось отправить сообщение: ${state.message}", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Остальные состояния игнорируем
                }
            }
        }
        
        // Edit and delete results only show a toast. Unlike a send success, they neither request a
        // refresh nor arm the scroll flag here.
        viewModel.editMessageState.observe(this) { state ->
            when (state) {
                is EditMessageState.Success -> {
                    // Сообщение отредактировано
                    Toast.makeText(this, "Сообщение отредактировано", Toast.LENGTH_SHORT).show()
                }
                is EditMessageState.Error -> {
                    // Ошибка редактирования сообщения
                    Toast.makeText(this, "Не удалось отредактировать сообщение: ${state.message}", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Остальные состояния игнорируем
                }
            }
        }
        
        viewModel.deleteMessageState.observe(this) { state ->
            when (state) {
                is DeleteMessageState.Success -> {
                    // Сообщение удалено
                    Toast.makeText(this, "Сообщение удалено", Toast.LENGTH_SHORT).show()
                }
                is DeleteMessageState.Error -> {
                    // Ошибка удаления сообщения
                    Toast.makeText(this, "Не удалось удалить сообщение: ${state.message}", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Остальные состояния игнорируем
                }
            }
        }
    }
    
    /**
     * Shows the other participant's avatar from MainViewModel's cached URL through Glide, with a
     * circle crop and a placeholder in the user's color. A missing URL, a failed load or a cleared
     * request all fall back to drawn initials.
     */
    private fun loadChatAvatar(userId: Long, customToolbar: View) {
        val avatarUrl = mainViewModel.getUserAvatarUrl(userId)
        val userName = mainViewModel.getUserName(userId)
        val chatAvatarImageView = customToolbar.findViewById<ImageView>(R.id.chatAvatarImageView)
        
        if (!avatarUrl.isNullOrEmpty()) {
            // Loaded into a CustomTarget instead of directly into the view, so failure and
            // clearing are handled by the callbacks below, and both draw initials.
            Glide.with(this)
                .load(avatarUrl)
                .circleCrop()
                .placeholder(ColorDrawable(getUserColor(userId)))
                .into(object : CustomTarget<Drawable>() {
                    override fun onLoadStarted(placeholder: Drawable?) {
                        chatAvatarImageView.setImageDrawable(placeholder)
                    }

                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        chatAvatarImageView.setImageDrawable(resource)
                    }
                    
                    // Glide calls this when it releases the request, after which the released
                    // drawable must no longer be shown, so initials replace it.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        showInitialsAvatar(userId, userName, chatAvatarImageView)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showInitialsAvatar(userId, userName, chatAvatarImageView)
                    }
                })
            print("Loading toolbar avatar for $userName: $avatarUrl")
        } else {
            // Показываем инициалы если нет аватарки
            showInitialsAvatar(userId, userName, chatAvatarImageView)
            print("No toolbar avatar for $userName, showing initials")
        }
    }
    
    
    /**
     * Draws a circle in the user's color with white initials and sets the bitmap as the image. The
     * bitmap is drawn on each call and nothing is cached.
     */
    fun showInitialsAvatar(userId: Long, userName: String, imageView: ImageView) {
        val initials = when {
            // One word gives its first letter, two words give the first letter of each, and three
            // or more give only the first letter of the first word, so "Last First Middle" becomes
            // "L". An empty name gives an empty string and therefore a plain circle.
            userName.split(" ").size == 1 -> userName.split(" ")[0].take(1).uppercase()
            userName.split(" ").size == 2 -> {
                val parts = userName.split(" ")
                (parts[0].take(1) + parts[1].take(1)).uppercase()
            }
            else -> userName.split(" ").firstOrNull()?.take(1)?.uppercase() ?: "U"
        }
        
        // Получаем цвет фона на основе userId
        val backgroundColor = getUserColor(userId)
        
        // Создаем выкрашенный bitmap
        val size = 192 // 48dp * 4 для четкости
        // A new ARGB_8888 bitmap starts fully transparent, so the corners outside the circle stay
        // see-through.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // Рисуем цветной круг
        val circlePaint = Paint().apply {
            color = backgroundColor
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint)
        
        // Настраиваем текстовую краску
        val textPaint = Paint().apply {
            color = Color.WHITE
            // Half the bitmap size, which is 96 pixels.
            textSize = size * 0.5f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        
        // Рисуем инициалы
        val x = size / 2f
        // ascent is negative and descent positive, so subtracting their average from the midpoint
        // moves the baseline down until the glyphs' middle sits at the center.
        val y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initials, x, y, textPaint)
        
        // Делаем фон прозрачным и устанавливаем bitmap
        imageView.setBackgroundColor(Color.TRANSPARENT)
        imageView.setImageBitmap(bitmap)
    }
    
    /**
     * Maps a user id to one of eight colors, so the same user always gets the same color, both in
     * the placeholder and in the initials circle.
     */
    private fun getUserColor(userId: Long): Int {
        val colors = intArrayOf(
            Color.parseColor("#E53935"), // Red
            Color.parseColor("#1E88E5"), // Blue
            Color.parseColor("#43A047"), // Green
            Color.parseColor("#FB8C00"), // Orange
            Color.parseColor("#8E24AA"), // Purple
            Color.parseColor("#00ACC1"), // Cyan
            Color.parseColor("#FDD835"), // Yellow
            Color.parseColor("#6D4C41")  // Brown
        )
        
        // Index is the id modulo 8: id 42 gives 42 % 8 = 2, the third entry, and id 8 gives 0, the
        // first.
        return colors[(userId % colors.size).toInt()]
    }
    
    /**
     * When MainViewModel's address book finishes loading, names and avatars that the adapter
     * resolves through getUserName can change, so every row is rebound. The toolbar title is not
     * recomputed here.
     */
    private fun observeAddressBook() {
        mainViewModel.addressBookState.observe(this) { state ->
            when (state) {
                is MainViewModel.AddressBookState.Success -> {
                    // Обновляем сообщения когда адресная книга загрузилась
                    if (::messageAdapter.isInitialized) {
                        // Rebinds every row without a diff; the adapter's list stays the same.
                        messageAdapter.notifyDataSetChanged()
                        println("DEBUG: Address book loaded, refreshing messages")
                    }
                }
                else -> {
                    // Игнорируем другие состояния
                }
            }
        }
    }
    
    /**
     * Searches the adapter's current list by message id. If the quoted original is not in the
     * loaded list, a "not found" toast appears instead of a scroll.
     */
    private fun scrollToMessage(messageId: Long) {
        val messages = messageAdapter.currentList
        val messageIndex = messages.indexOfFirst { it.id == messageId }
        
        if (messageIndex >= 0) {
            binding.messagesRecyclerView.smoothScrollToPosition(messageIndex)
        } else {
            Toast.makeText(this, "Сообщение не найдено", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Switches the composer to reply mode and also leaves edit mode. Text already typed in the
     * field is kept.
     */
    private fun startReplyToMessage(message: ChatMessage) {
        replyingToMessage = message
        isEditingMessage = false
        binding.replyIndicator.isVisible = true
        
        // Показываем имя отправителя из списка chatUsers
        binding.replySenderText.text = getUserNameFromChatUsers(message.chatUserId)
        binding.replyMessageText.text = message.text
        
        // Фокусируем поле ввода
        binding.messageEditText.requestFocus()
    }
    
    /**
     * Messages carry a chat membership id, so it is first mapped through chatUsers to a user id;
     * if no entry matches, the value itself is treated as a user id. The lookup order is the
     * current user, then the entry's own name, then a cached name, and finally "User <id>".
     */
    private fun getUserNameFromChatUsers(chatUserId: Long): String {
        // Сначала ищем ChatUserItem по id, затем берем userId из него
        val chatUser = chatUsers?.find { it.id == chatUserId }
        // Also covers the case where chatUsers is still null, since the find then yields null.
        val userId = chatUser?.userId ?: chatUserId
        
        // Текущий пользователь
        val currentUserId = getCurrentUserId()
        if (userId == currentUserId) {
            return "Я"
        }
        
        // Проверяем поле name в ChatUserItem
        if (!chatUser?.name.isNullOrBlank()) {
            // The !! is reached only when the name is non-blank, and a non-blank name implies that
            // chatUser is non-null.
            return formatNameForReply(chatUser?.name!!)
        }
        
        // Получаем имя из кэша MainViewModel
        val userNameFromCache = mainViewModel.getUserName(userId)
        // The same "User <id>" comparison as for the title, which treats that text as meaning no
        // cached name.
        if (userNameFromCache != "User $userId") {
            return formatNameForReply(userNameFromCache)
        }
        
        
        // Fallback - показываем номер пользователя
        return "User $userId"
    }
    
    /**
     * The signed-in user's id, as AuthActivity stores it; the same default as the chat list's.
     */
    private fun getCurrentUserId(): Long =
        getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE).getLong("current_user_id", 12033923L)
    
    /**
     * Uses the same swap of the first two words as the personal chat title, so a name with three
     * or more words loses everything after its second word.
     */
    private fun formatNameForReply(name: String): String {
        val nameParts = name.trim().split(" ")
        return if (nameParts.size >= 2) {
            "${nameParts[1]} ${nameParts[0]}"
        } else {
            name
        }
    }
    
    /**
     * Ends both reply and edit mode. It leaves the text field and any selected file untouched.
     */
    private fun cancelReply() {
        replyingToMessage = null
        isEditingMessage = false
        binding.replyIndicator.isVisible = false
    }
    
    /**
     * Reuses the reply indicator and replyingToMessage; isEditingMessage is what makes the send
     * button call editMessage instead of sendMessage. Any text already in the field is replaced by
     * the message's text.
     */
    private fun startEditMessage(message: ChatMessage) {
        // Быстро копируем текст в поле ввода
        binding.messageEditText.setText(message.text)
        
        // Устанавливаем состояние редактирования
        replyingToMessage = message
        isEditingMessage = true
        binding.replyIndicator.isVisible = true
        
        // Показываем что редактируем
        binding.replySenderText.text = "Редактирование"
        binding.replyMessageText.text = message.text
        
        // Фокусируем поле ввода и ставим курсор в конец
        binding.messageEditText.requestFocus()
        binding.messageEditText.setSelection(message.text.length)
    }
    
    /**
     * Deletes with no confirmation step; the deleteMessageState observer reports the outcome.
     */
    private fun deleteMessage(message: ChatMessage) {
        viewModel.deleteMessage(message.id)
    }
    
    /**
     * Accepts any MIME type and adds CATEGORY_OPENABLE, so the returned URI can be opened as a
     * stream. The result comes back to onActivityResult under FILE_PICKER_REQUEST_CODE.
     */
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        
        try {
            startActivityForResult(Intent.createChooser(intent, "Выберите файл"), FILE_PICKER_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Файловый менеджер не найден", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * A cancelled picker, a different request code or a result without a URI changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            data?.data?.let { uri ->
                handleFileSelection(uri)
            }
        }
    }
    
    /**
     * Reads the name and size before touching any state, so if either query throws, the previous
     * selection stays as it was and only an error toast appears.
     */
    private fun handleFileSelection(uri: Uri) {
        try {
            val fileName = getFileName(uri)
            val fileSize = getFileSize(uri)
            
            // A new selection replaces the previous one, because only one attachment is held at a
            // time.
            selectedFileUri = uri
            selectedFileName = fileName
            
            // Показываем информацию о выбранном файле
            updateFileAttachmentUI()
            
            Toast.makeText(this, "Файл выбран: $fileName (${formatFileSize(fileSize)})", Toast.LENGTH_LONG).show()
            
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка выбора файла: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Keeps the indicator in step with the two selection fields; it is called after every change
     * to them.
     */
    private fun updateFileAttachmentUI() {
        if (selectedFileUri != null && selectedFileName != null) {
            // Показываем индикатор файла
            binding.fileAttachmentIndicator.isVisible = true
            binding.fileAttachmentText.text = "Отправка: $selectedFileName"
        } else {
            // Скрываем индикатор файла
            binding.fileAttachmentIndicator.isVisible = false
        }
    }
    
    private fun clearFileSelection() {
        selectedFileUri = null
        selectedFileName = null
        updateFileAttachmentUI()
    }
    
    /**
     * Uploads inside lifecycleScope with a new ApiClient and ChatRepository built from the saved
     * credentials, then sends the text with the returned file ids. The composer, reply and file
     * selection are cleared only after a non-empty upload result, so after a failure everything is
     * still in place for another press.
     */
    private fun uploadFileAndSendMessage(messageText: String) {
        if (selectedFileUri == null) return
        
        // Показываем индикатор загрузки
        Toast.makeText(this, "Загрузка файла...", Toast.LENGTH_SHORT).show()
        
        lifecycleScope.launch {
            try {
                val sharedPrefs = getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE)
                // A missing server URL becomes an empty string, while the key and token are passed
                // on as getString returned them.
                val serverUrl = sharedPrefs.getString("server_url", "") ?: ""
                val apiKey = sharedPrefs.getString("api_key", "")
                val authToken = sharedPrefs.getString("auth_token", "")
                
                val apiClient = ApiClient(serverUrl, apiKey, authToken)
                val repository = ChatRepository(apiClient)
                
                val uploadResult = repository.uploadFile(selectedFileUri!!, contentResolver)
                
                uploadResult.fold(
                    onSuccess = { fileInfos ->
                        if (fileInfos.isNotEmpty()) {
                            // Передаем ID загруженных файлов в сообщение
                            val fileIds = fileInfos.map { it.id }
                            // The reply reference is read here, after the upload has finished, not
                            // when send was pressed.
                            viewModel.sendMessage(messageText, replyingToMessage, fileIds)
                            
                            // Очищаем состояние
                            binding.messageEditText.text?.clear()
                            cancelReply()
                            clearFileSelection()
                        } else {
                            Toast.makeText(this@ChatActivity, "Не удалось загрузить файл", Toast.LENGTH_SHORT).show()
                        }
                    },
                    onFailure = { throwable ->
                        Toast.makeText(this@ChatActivity, "Ошибка загрузки файла: ${throwable.message}", Toast.LENGTH_SHORT).show()
                    }
                )
                
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * For content URIs it uses the provider's DISPLAY_NAME column, and for file URIs the last path
     * segment. Any other scheme, an empty cursor or a missing column yields "Unknown".
     */
    private fun getFileName(uri: Uri): String {
        var fileName = "Unknown"
        
        if (uri.scheme == "content") {
            // Получаем имя файла из ContentResolver
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex)
                    }
                }
            }
        } else if (uri.scheme == "file") {
            // Получаем имя файла из URI
            fileName = File(uri.path!!).name
        }
        
        return fileName
    }
    
    /**
     * Uses the same lookup with the SIZE column. It returns 0 when the size is not reported or the
     * scheme is neither content nor file.
     */
    private fun getFileSize(uri: Uri): Long {
        var fileSize = 0L
        
        if (uri.scheme == "content") {
            // Получаем размер файла из ContentResolver
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0) {
                        fileSize = cursor.getLong(sizeIndex)
                    }
                }
            }
        } else if (uri.scheme == "file") {
            // Получаем размер файла из File
            fileSize = File(uri.path!!).length()
        }
        
        return fileSize
    }
    
    /**
     * Uses binary units with one decimal place, for example 1536 gives "1.5 KB" and 5,242,880
     * gives "5.0 MB". String.format follows the default locale, so the decimal separator can be a
     * comma.
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${String.format("%.1f", size / 1024.0)} KB"
            size < 1024 * 1024 * 1024 -> "${String.format("%.1f", size / (1024.0 * 1024.0))} MB"
            else -> "${String.format("%.1f", size / (1024.0 * 1024.0 * 1024.0))} GB"
        }
    }

    /**
     * These request codes only need to differ from each other to tell the picker result apart from
     * the permission result.
     */
    companion object {
        private const val STORAGE_PERMISSION_REQUEST_CODE = 2001
        private const val FILE_PICKER_REQUEST_CODE = 1001
    }
    
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
    
    /**
     * Reacts only to STORAGE_PERMISSION_REQUEST_CODE and only reports the outcome in a toast.
     * grantResults is empty when the request was interrupted, and that case is shown as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, so a single permission per request is assumed.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Разрешение на хранение получено. Попробуйте скачать файл снова.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Разрешение на хранение отклонено. Файлы будут сохранены в хранилище приложения.", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * From onResume until onPause, the view model is told that the chat is on screen.
     */
    override fun onResume() {
        super.onResume()
        // Чат активен
        viewModel.setChatActive(true)
    }
    
    /**
     * Cleared when the activity leaves the foreground, including when another app such as the file
     * picker covers it.
     */
    override fun onPause() {
        super.onPause()
        // Чат не активен
        viewModel.setChatActive(false)
    }
    
    /**
     * Applies the same bottom test as the messagesState observer and shows the button whenever the
     * last item is not visible. An empty list gives -1 >= -1, so the button stays hidden.
     */
    private fun updateScrollToBottomFabVisibility() {
        val layoutManager = binding.messagesRecyclerView.layoutManager as? LinearLayoutManager 
            ?: return
        
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        val totalItemCount = messageAdapter.itemCount
        
        val isAtBottom = lastVisibleItemPosition >= totalItemCount - 1
        
        // Показываем FAB только если НЕ находимся внизу
        binding.scrollToBottomFab.isVisible = !isAtBottom
    }
    
    /**
     * Posted so it runs after pending layout. It first jumps to the last item with offset 0 and
     * then issues a smooth scroll to the same position.
     */
    private fun scrollToBottom() {
        if (::messageAdapter.isInitialized) {
            binding.messagesRecyclerView.post {
                if (messageAdapter.itemCount > 0) {
                    val lastPosition = messageAdapter.itemCount - 1
                    val layoutManager = binding.messagesRecyclerView.layoutManager as LinearLayoutManager
                    layoutManager.scrollToPositionWithOffset(lastPosition, 0)
                    
                    // Дополнительно используем smooth scroll для большей плавности
                    binding.messagesRecyclerView.smoothScrollToPosition(lastPosition)
                }
            }
        }
    }
    
    /**
     * Called on every scroll event, so markMessagesAsRead can fire repeatedly while the user stays
     * at the bottom.
     */
    private fun checkAndMarkMessagesAsRead() {
        val layoutManager = binding.messagesRecyclerView.layoutManager as? LinearLayoutManager 
            ?: return
        
        // Находим последний видимый элемент
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        val totalItemCount = messageAdapter.itemCount
        
        // Equality rather than >= here, together with the count check below, means an empty list
        // (last visible -1, count 0) is never marked read from this method.
        val isAtBottom = lastVisibleItemPosition == totalItemCount - 1
        
        if (isAtBottom && totalItemCount > 0) {
            // Пользователь дошел до конца списка, отмечаем сообщения как прочитанные
            viewModel.markMessagesAsRead()
        }
    }
    
    /**
     * Switches between the progress bar alone and the full screen; the toolbar is hidden along
     * with the list and input while either load is pending.
     */
    private fun updateLoadingState() {
        val allDataLoaded = isChatLoaded && areMessagesLoaded
        
        if (allDataLoaded) {
            // Все данные загружены - показываем полный интерфейс
            binding.loadingProgressBar.isVisible = false
            binding.messagesRecyclerView.isVisible = true
            binding.messageInputLayout.isVisible = true
            binding.toolbar.isVisible = true
        } else {
            // Не все данные загружены - показываем только прогресс-бар
            binding.loadingProgressBar.isVisible = true
            binding.messagesRecyclerView.isVisible = false
            binding.messageInputLayout.isVisible = false
            binding.toolbar.isVisible = false
        }
    }
}
