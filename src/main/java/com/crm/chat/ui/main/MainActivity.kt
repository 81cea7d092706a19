/*
 * This is the app's main screen. On creation it prepares notifications, applies the saved night
 * mode, and sends the user to the auth screen unless a token, server URL and API key are all
 * stored. Otherwise it starts the shared MainViewModel and background sync, then binds the chat
 * list. The view model's chatsState LiveData decides which of four mutually exclusive layouts is
 * shown: loading, list, empty or error. Creating a personal chat is asynchronous: the activity
 * asks the view model to create it, records the user id, and opens the chat once a later Success
 * list contains a personal chat with that user. Swipe-to-delete, the theme toggle and logout all
 * go through dialogs or the popup menu.
 */
package com.crm.chat.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.crm.chat.R
import com.crm.chat.data.model.Chat
import com.crm.chat.databinding.ActivityMainBinding
import com.crm.chat.ui.auth.AuthActivity
import com.crm.chat.ui.chat.ChatActivity
import com.crm.chat.ui.profile.ProfileActivity
import com.crm.chat.ui.settings.SettingsActivity
import com.crm.chat.utils.NotificationHelper
import com.crm.chat.worker.BackgroundSyncManager

class MainActivity : AppCompatActivity() {
    
    companion object {
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
        /**
         * Passed to startActivityForResult by openUserSelection and matched in onActivityResult to
         * tell the user picker's result from other results.
         */
        private const val REQUEST_USER_SELECTION = 1002
    }
    
    private lateinit var binding: ActivityMainBinding
    private lateinit var chatAdapter: ChatAdapter
    /**
     * Taken from MainViewModel.getInstance() when the activity object is built, not from a
     * ViewModelProvider. Its chatsState and addressBookState are observed below with this activity
     * as lifecycle owner.
     */
    private val viewModel = MainViewModel.getInstance()
    
    // Состояние для отслеживания создания чата
    private var isWaitingForChatCreation = false
    /**
     * Set only together with isWaitingForChatCreation in createPersonalChat. Both are cleared
     * together, either when handleChatCreationResult finds the chat or when an Error state arrives
     * while waiting.
     */
    private var pendingUserIdForChatCreation: Long? = null
    /**
     * The last list passed to showChats. It stays empty until the first non-empty Success.
     * createPersonalChat searches it for an existing personal chat, and the Error branch restores
     * it after a failed creation.
     */
    private var currentChats: List<Chat> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Создаем канал уведомлений
        NotificationHelper.createNotificationChannel(this)
        
        // Проверяем разрешения на уведомления для Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission request is asynchronous and its answer is not awaited, so onCreate
            // continues and builds the screen whether or not notifications end up allowed.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            }
        }
        
        // Восстанавливаем состояние темы (по умолчанию системная)
        val sp = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        // theme_mode holds one of the AppCompatDelegate night-mode constants, written by
        // toggleTheme. It is applied before any layout is inflated so the first draw already uses
        // it.
        val savedThemeMode = sp.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(savedThemeMode)

        // Проверяем, есть ли ID чата для открытия
        val openChatId = intent.getLongExtra("open_chat_id", -1L)
        // -1L is the default when the extra is absent, so a chat id of -1 is treated as "nothing
        // to open". The observer registered here fires later, once chats have loaded.
        if (openChatId != -1L) {
            // Открываем чат, если передан ID
            openChatFromNotification(openChatId)
        }

        // Проверяем авторизацию
        val prefs = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        val serverUrl = prefs.getString("server_url", null)
        val apiKey = prefs.getString("api_key", null)
        
        // All three values must be non-null and non-empty. For example, a stored token and server
        // URL with an empty api_key still lead to the auth screen. The early return happens before
        // binding is inflated, and nothing after it touches binding.
        if (token.isNullOrEmpty() || serverUrl.isNullOrEmpty() || apiKey.isNullOrEmpty()) {
            // Не авторизован, переходим к экрану авторизации
            val intent = Intent(this, AuthActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // Inflated only once authorisation is confirmed, so every method that uses binding assumes
        // this point was reached.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Инициализируем ViewModel
        viewModel.initialize(this, serverUrl, token, apiKey)
        
        // Устанавливаем колбэк для обновления бейджа
        // The shared view model outlives this screen, so its callback holds the application only
        val appContext = applicationContext
        // The four values the view model reports are passed straight through to the launcher-badge
        // helper, with the application context captured above.
        viewModel.setBadgeUpdateCallback { unreadCount, lastSender, lastMessage, senderAvatar ->
            NotificationHelper.updateAppIconBadge(appContext, unreadCount, lastSender, lastMessage, senderAvatar)
        }

        // Запускаем фоновую синхронизацию
        BackgroundSyncManager.scheduleBackgroundSync(this)

        // setupViews must come first because it creates chatAdapter, a lateinit that the observers
        // registered by observeViewModel use on every chats and address-book update.
        setupViews()
        observeViewModel()

        // Кнопка меню
        binding.menuButton.setOnClickListener {
            showPopupMenu()
        }

        // Загружаем чаты
        viewModel.refreshChats()
    }
    
    /**
     * On a fresh launch this runs right after onCreate, so refreshChats is requested twice. On
     * each later return to the screen it reloads the list and asks the view model to keep polling.
     */
    override fun onResume() {
        super.onResume()
        
        // Обновляем чаты при возврате в приложение
        viewModel.refreshChats()
        
        // Убеждаемся, что polling активен
        viewModel.ensurePollingIsActive()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Only a successful result from the user picker is handled. A cancelled picker or any
        // other request code is ignored.
        if (requestCode == REQUEST_USER_SELECTION && resultCode == Activity.RESULT_OK) {
            data?.let { intent ->
                val chatType = intent.getStringExtra("chat_type")
                
                // A personal selection without selected_user_id yields -1 and is dropped. A group
                // selection needs both arrays to be non-null and non-empty, though their lengths
                // are not compared.
                if (chatType == "personal") {
                    // Создаем личный чат
                    val selectedUserId = intent.getLongExtra("selected_user_id", -1L)
                    val selectedUserName = intent.getStringExtra("selected_user_name")
                    
                    if (selectedUserId != -1L) {
                        createPersonalChat(selectedUserId, selectedUserName)
                    }
                } else if (chatType == "group") {
                    // Открываем экран создания группового чата
                    val selectedUserIds = intent.getLongArrayExtra("selected_user_ids")
                    val selectedUserNames = intent.getStringArrayExtra("selected_user_names")
                    
                    if (selectedUserIds != null && selectedUserIds.isNotEmpty() && 
                        selectedUserNames != null && selectedUserNames.isNotEmpty()) {
                        openCreateChatWithUsers(selectedUserIds, selectedUserNames)
                    }
                }
            }
        }
    }

    /**
     * The three lambdas give ChatAdapter a click action and lookups of a user's name and avatar
     * URL through the view model, so rows resolve names when they bind rather than storing them.
     */
    private fun setupViews() {
        // Настройка ActionBar
        setSupportActionBar(binding.toolbar)

        // Настройка RecyclerView
        chatAdapter = ChatAdapter(
            { chat -> openChat(chat) },
            { userId -> viewModel.getUserName(userId) },
            { userId -> viewModel.getUserAvatarUrl(userId) }
        )

        binding.chatsRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = chatAdapter
        }
        
        // Настройка свайп-удаления
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            // The callback was built with drag flags 0, so dragging is off and a move is never
            // accepted. Only left and right swipes reach this helper.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false
            
            // A swipe deletes nothing by itself: the row stays swiped out while the confirmation
            // dialog decides. The dialog's cancel paths redraw the list to bring the row back.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The adapter position indexes straight into currentList, so both must describe
                // the same list; a row that a refresh took away mid-swipe has no position.
                val position = viewHolder.adapterPosition
                val chatToDelete = chatAdapter.currentList.getOrNull(position) ?: return
                
                // Показываем диалог подтверждения
                showDeleteConfirmationDialog(chatToDelete)
            }
            
            // The delete icon is drawn onto the RecyclerView canvas at the side the row uncovers,
            // then super moves the row by dX.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                val itemView = viewHolder.itemView
                
                // Рисуем иконку удаления
                val deleteIcon = getDrawable(android.R.drawable.ic_delete)
                deleteIcon?.let { icon ->
                    val iconMargin = (itemView.height - icon.intrinsicHeight) / 2
                    val iconTop = itemView.top + (itemView.height - icon.intrinsicHeight) / 2
                    val iconBottom = iconTop + icon.intrinsicHeight
                    
                    // Positive dX means the row moves right, exposing the left edge. dX of 0 falls
                    // to the else branch and places the icon at the right edge.
                    if (dX > 0) {
                        // Свайп вправо
                        val iconLeft = itemView.left + iconMargin
                        val iconRight = itemView.left + iconMargin + icon.intrinsicWidth
                        icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                    } else {
                        // Свайп влево
                        val iconLeft = itemView.right - iconMargin - icon.intrinsicWidth
                        val iconRight = itemView.right - iconMargin
                        icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                    }
                    icon.draw(c)
                }
                
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })
        // Swipes on the chat list reach the callback above only after it is attached.
        itemTouchHelper.attachToRecyclerView(binding.chatsRecyclerView)
        
        // Настройка SwipeRefresh
        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel.refreshChats()
        }
        
        // Кнопка повтора
        binding.retryButton.setOnClickListener {
            viewModel.refreshChats()
        }
        
        // Кнопка создания нового чата
        binding.createChatFab.setOnClickListener {
            openUserSelection()
        }
    }

    private fun observeViewModel() {
        // Наблюдение за состоянием чатов
        viewModel.chatsState.observe(this) { state ->
            // Всегда убираем индикатор refresh
            binding.swipeRefreshLayout.isRefreshing = false
            
            // isRefreshing is cleared for every state, Loading included, so the pull-to-refresh
            // spinner stops as soon as any state arrives. The full loading layout is then shown
            // instead, unless a chat creation is pending. In that case createPersonalChat has
            // already shown it.
            when (state) {
                is MainViewModel.ChatsState.Loading -> {
                    // Показываем загрузку только если не ждем создания чата
                    if (!isWaitingForChatCreation) {
                        showLoadingState()
                    }
                }
                is MainViewModel.ChatsState.Success -> {
                    // handleChatCreationResult runs only for a non-empty list, so an empty Success
                    // shows the empty layout and leaves a pending creation still waiting.
                    if (state.chats.isEmpty()) {
                        showEmptyState()
                    } else {
                        showChats(state.chats)
                        
                        // Загружаем имена пользователей для всех чатов
                        loadUserNamesForChats(state.chats)
                        
                        // Если ожидаем создания чата, проверяем результат
                        handleChatCreationResult(state.chats)
                    }
                }
                is MainViewModel.ChatsState.Error -> {
                    // A creation error clears the pending state, shows a toast and brings back the
                    // list that the creation's loading state hid; it does not switch to the error
                    // layout.
                    if (isWaitingForChatCreation) {
                        // Показываем ошибку создания чата
                        Toast.makeText(this, "Ошибка создания чата: ${state.message}", Toast.LENGTH_LONG).show()
                        isWaitingForChatCreation = false
                        pendingUserIdForChatCreation = null
                        if (currentChats.isEmpty()) showEmptyState() else showChats(currentChats)
                    } else {
                        showErrorState(state.message)
                    }
                }
            }
        }
        
        // Наблюдение за адресной книгой
        viewModel.addressBookState.observe(this) { state ->
            when (state) {
                is MainViewModel.AddressBookState.Success -> {
                    // Обновляем адаптер для отображения имен пользователей
                    if (viewModel.chatsState.value is MainViewModel.ChatsState.Success) {
                        // Every row is rebound so the name and avatar lookups in ChatAdapter run
                        // again with the updated address book. This happens only while a chat list
                        // is currently loaded.
                        chatAdapter.notifyDataSetChanged()
                    }
                }
                else -> {
                    // Игнорируем состояния загрузки и ошибки адресной книги
                }
            }
        }
    }
    
    /**
     * createPersonalChat has already checked currentChats for a personal chat with this user, so
     * the first such chat in a later list is taken as the new one. If none is found, the state
     * stays pending and the next Success checks again.
     */
    private fun handleChatCreationResult(chats: List<Chat>) {
        // Проверяем, появился ли новый чат с пользователем, для которого мы создавали чат
        val pendingUserId = pendingUserIdForChatCreation
        if (isWaitingForChatCreation && pendingUserId != null) {
            // Ищем чат с этим пользователем
            val newChat = chats.find { chat ->
                chat.type == "personal" && chat.users?.any { it.userId == pendingUserId } == true
            }
            
            if (newChat != null) {
                // Чат найден! Открываем его
                Toast.makeText(this, "Личный чат успешно создан", Toast.LENGTH_SHORT).show()
                openChat(newChat)
                
                // Сбрасываем состояние
                isWaitingForChatCreation = false
                pendingUserIdForChatCreation = null
            }
        }
    }
    
    private fun loadUserNamesForChats(chats: List<Chat>) {
        // ChatAdapter получает имена пользователей через провайдер из ViewModel
    }

    /**
     * Each show* method sets all four views, so exactly one of the progress bar, list, empty
     * layout and error layout is visible after any of them.
     */
    private fun showLoadingState() {
        binding.loadingProgressBar.isVisible = true
        binding.chatsRecyclerView.isVisible = false
        binding.emptyStateLayout.isVisible = false
        binding.errorStateLayout.isVisible = false
    }

    /**
     * toList gives currentChats its own list instance, so later changes to the list passed in do
     * not alter it. Submitting a new instance each time makes the adapter diff it against what it
     * showed before.
     */
    private fun showChats(chats: List<Chat>) {
        binding.loadingProgressBar.isVisible = false
        binding.chatsRecyclerView.isVisible = true
        binding.emptyStateLayout.isVisible = false
        binding.errorStateLayout.isVisible = false
        
        // Сохраняем копию текущих чатов для поиска существующих личных чатов
        currentChats = chats.toList()
        
        chatAdapter.submitList(currentChats)
    }
    
    // Функция для сравнения содержимого чатов
    private fun hasChatContentChanged(oldChat: Chat, newChat: Chat): Boolean {
        return oldChat.unseenCount != newChat.unseenCount ||
               oldChat.lastMessage?.id != newChat.lastMessage?.id ||
               oldChat.lastMessage?.text != newChat.lastMessage?.text ||
               oldChat.lastMessage?.createdAt != newChat.lastMessage?.createdAt
    }

    private fun showEmptyState() {
        binding.loadingProgressBar.isVisible = false
        binding.chatsRecyclerView.isVisible = false
        binding.emptyStateLayout.isVisible = true
        binding.errorStateLayout.isVisible = false
    }

    private fun showErrorState(message: String) {
        binding.loadingProgressBar.isVisible = false
        binding.chatsRecyclerView.isVisible = false
        binding.emptyStateLayout.isVisible = false
        binding.errorStateLayout.isVisible = true
        binding.errorTextView.text = message
    }

    /**
     * Only the chat's id is sent; the chat object itself is not passed.
     */
    private fun openChat(chat: Chat) {
        val intent = Intent(this, ChatActivity::class.java).apply {
            putExtra("chat_id", chat.id)
        }
        startActivity(intent)
    }

    private fun openUserSelection() {
        val intent = Intent(this, UserSelectionActivity::class.java)
        // The picker's answer comes back through onActivityResult under REQUEST_USER_SELECTION.
        startActivityForResult(intent, REQUEST_USER_SELECTION)
    }
    
    private fun openCreateChat() {
        val intent = Intent(this, CreateChatActivity::class.java)
        startActivity(intent)
    }

    /**
     * MODE_NIGHT_YES switches to MODE_NIGHT_NO, and any other stored value, including the
     * follow-system default, switches to MODE_NIGHT_YES. So the first toggle after install always
     * goes dark. recreate then runs onCreate again, which reads theme_mode and reloads chats.
     */
    private fun toggleTheme() {
        val sp = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        val current = sp.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val newMode = if (current == AppCompatDelegate.MODE_NIGHT_YES) {
            AppCompatDelegate.MODE_NIGHT_NO
        } else {
            AppCompatDelegate.MODE_NIGHT_YES
        }
        AppCompatDelegate.setDefaultNightMode(newMode)
        sp.edit().putInt("theme_mode", newMode).apply()
        
        // Перезапускаем активити для принудительного применения темы
        recreate()
    }
    
    /**
     * If currentChats already holds a personal chat with this user, that chat opens and no
     * creation request is sent. userName is not used on either path.
     */
    private fun createPersonalChat(userId: Long, userName: String?) {
        // Проверяем, есть ли уже чат с этим пользователем в текущем списке
        val existingChat = currentChats.find { chat ->
            chat.type == "personal" && chat.users?.any { it.userId == userId } == true
        }
        
        if (existingChat != null) {
            // Чат с этим пользователем уже существует, открываем его
            Toast.makeText(this, "Открыт существующий чат", Toast.LENGTH_SHORT).show()
            openChat(existingChat)
            return
        }
        
        // Создаем новый личный чат
        viewModel.createPersonalChat(994L, userId)
        
        // Устанавливаем состояние ожидания создания чата
        isWaitingForChatCreation = true
        // From here on, Loading states no longer replace the screen, and an Error is reported as a
        // creation failure rather than as a list error.
        pendingUserIdForChatCreation = userId
        
        // Показываем загрузку
        showLoadingState()
    }
    
    /**
     * The group creation screen is started without waiting for a result. It gets the chosen ids
     * and names plus chat_type set to group.
     */
    private fun openCreateChatWithUsers(selectedUserIds: LongArray, selectedUserNames: Array<String>) {
        val intent = Intent(this, CreateChatActivity::class.java).apply {
            putExtra("selected_user_ids", selectedUserIds)
            putExtra("selected_user_names", selectedUserNames)
            putExtra("chat_type", "group")
        }
        startActivity(intent)
    }
    
    /**
     * Picks the name shown in the dialog. For a personal chat it is the first member whose id
     * differs from getCurrentUserId, resolved through the view model. If users is null or holds
     * only the current user, the personal-chat fallback text is used. Group and other chats use
     * title or a fallback.
     */
    private fun showDeleteConfirmationDialog(chat: Chat) {
        val chatName = when (chat.type) {
            "personal" -> {
                // Для личного чата показываем имя другого пользователя
                val otherUser = chat.users?.find { it.userId != getCurrentUserId() }
                otherUser?.let { user -> viewModel.getUserName(user.userId) } ?: "Личный чат"
            }
            "group" -> {
                // Для группового чата показываем название
                chat.title ?: "Групповой чат"
            }
            else -> chat.title ?: "Чат"
        }
        
        // Cancelling, whether through the negative button or by dismissing the dialog, calls
        // notifyDataSetChanged so the swiped row is redrawn in place. The confirm path calls no
        // redraw here.
        AlertDialog.Builder(this)
            .setTitle("Удалить чат")
            .setMessage("Вы действительно хотите удалить чат \"$chatName\"? Это действие нельзя отменить.")
            .setPositiveButton("Удалить") { _, _ ->
                deleteChat(chat)
            }
            .setNegativeButton("Отмена") { dialog, _ ->
                dialog.dismiss()
                // Возвращаем элемент обратно в исходное положение
                chatAdapter.notifyDataSetChanged()
            }
            .setOnCancelListener {
                // Возвращаем элемент обратно в исходное положение
                chatAdapter.notifyDataSetChanged()
            }
            .show()
    }
    
    /**
     * The toast appears right after the request is handed to the view model, without waiting for
     * its outcome.
     */
    private fun deleteChat(chat: Chat) {
        // Удаляем чат через ViewModel
        viewModel.deleteChat(chat.id)
        
        // Показываем уведомление об удалении
        Toast.makeText(this, "Чат удален", Toast.LENGTH_SHORT).show()
    }
    
    private fun getCurrentUserId(): Long {
        val sp = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        // When current_user_id is absent, for example after logout removes it, the fixed default
        // is returned instead.
        return sp.getLong("current_user_id", 12033923L)
    }
    
    private fun showPopupMenu() {
        val popupMenu = PopupMenu(this, binding.menuButton)
        popupMenu.menuInflater.inflate(R.menu.main_menu, popupMenu.menu)
        
        // Returning true marks the four known items as handled. Any other item id returns false.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_profile -> {
                    openProfile()
                    true
                }
                R.id.menu_settings -> {
                    openSettings()
                    true
                }
                R.id.menu_theme -> {
                    toggleTheme()
                    true
                }
                R.id.menu_logout -> {
                    showLogoutConfirmation()
                    true
                }
                else -> false
            }
        }
        
        popupMenu.show()
    }
    
    private fun openProfile() {
        val intent = Intent(this, ProfileActivity::class.java)
        startActivity(intent)
    }
    
    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }
    
    private fun showLogoutConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Выход")
            .setMessage("Вы действительно хотите выйти из аккаунта?")
            .setPositiveButton("Выйти") { _, _ ->
                logout()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
    
    /**
     * Removes the four auth keys and leaves theme_mode, so the chosen theme survives logout. The
     * next onCreate then sees missing credentials and goes to the auth screen.
     */
    private fun logout() {
        val prefs = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        
        // Очищаем все данные авторизации
        prefs.edit()
            .remove("auth_token")
            .remove("server_url")
            .remove("api_key")
            .remove("current_user_id")
            .apply()
        
        // Отменяем фоновую синхронизацию
        BackgroundSyncManager.cancelBackgroundSync(this)
        
        // Переходим к экрану авторизации
        val intent = Intent(this, AuthActivity::class.java)
        // Clearing the task removes this screen and everything under it, so Back from the auth
        // screen cannot return to the chat list.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
    
    /**
     * Открыть конкретный чат из уведомления
     */
    private fun openChatFromNotification(chatId: Long) {
        // Ждем загрузки чатов и находим нужный
        viewModel.chatsState.observe(this, object : Observer<MainViewModel.ChatsState> {
            // The observer is an object rather than a lambda so that this refers to it and it can
            // remove itself. It ignores Loading and Error, and it keeps waiting through Success
            // lists that lack chatId until the chat appears.
            override fun onChanged(state: MainViewModel.ChatsState) {
                if (state is MainViewModel.ChatsState.Success) {
                    val targetChat = state.chats.find { it.id == chatId }
                    if (targetChat != null) {
                        // Открываем чат
                        openChat(targetChat)
                        // Убираем только это наблюдение и сам ID, чтобы не открывать чат повторно,
                        // в том числе после пересоздания экрана
                        viewModel.chatsState.removeObserver(this)
                        intent.removeExtra("open_chat_id")
                    }
                }
            }
        })
    }
}
