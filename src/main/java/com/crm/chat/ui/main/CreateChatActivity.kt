/*
 * Screen that collects input for a personal, group or external chat and hands it to
 * MainViewModel's create calls. onCreate initializes the view model from stored preferences, wires
 * the listeners, then reads the launching intent, which can preset group participants and lock the
 * screen into group mode. A personal chat takes its companion from UserSelectionActivity through
 * onActivityResult, while group and external chats read titles and IDs typed into the form. Each
 * create call sets isCreatingChat, and the chatsState observer reacts only while that flag is set,
 * showing progress, reporting errors or closing the screen on success.
 */
package com.crm.chat.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.crm.chat.R
import com.crm.chat.databinding.ActivityCreateChatBinding

/**
 * Activity для создания нового чата
 */
class CreateChatActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method touches views; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityCreateChatBinding
    /**
     * Fetched when the activity object is constructed, before onCreate; onCreate may then
     * initialize it with the stored server address and credentials.
     */
    private val viewModel = MainViewModel.getInstance()

    /**
     * Set by each create method just before it calls the view model, and cleared only on Error, so
     * the chatsState observer ignores states that arrive while no create request from this screen
     * is pending.
     */
    private var isCreatingChat = false
    
    // Переменные для хранения выбранного пользователя
    private var selectedUserId: Long? = null
    /**
     * Both are filled from the UserSelectionActivity result; selectedUserId stays null until a
     * valid pick, and createPersonalChat refuses to proceed while it is null.
     */
    private var selectedUserName: String? = null
    
    // Переменная для хранения выбранных пользователей группы
    private var selectedUserIds: LongArray? = null
    /**
     * Filled only from the launching intent; once selectedUserIds is non-empty, createChat goes
     * straight to createGroupChat and the group form hides the participant and entity inputs.
     */
    private var selectedUserNames: Array<String>? = null
    
    companion object {
        /**
         * Passed to startActivityForResult and checked in onActivityResult to recognise the user
         * picker's reply.
         */
        private const val REQUEST_SELECT_USER = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCreateChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Инициализируем ViewModel если ещё не инициализирован
        val prefs = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        // Missing keys fall back to empty strings, and the elvis operator covers the nullable
        // return type of getString.
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val authToken = prefs.getString("auth_token", "") ?: ""
        val apiKey = prefs.getString("api_key", "") ?: ""

        // Initialization happens only when both a token and a server URL are stored; otherwise the
        // view model is used in whatever state it already has.
        if (authToken.isNotEmpty() && serverUrl.isNotEmpty()) {
            viewModel.initialize(this, serverUrl, authToken, apiKey)
        }

        // setupViews shows the personal form first, and handleIntentData runs after it, so an
        // intent that presets participants can override that default.
        setupViews()
        observeViewModel()
        
        // Обрабатываем данные из интента
        handleIntentData()
    }
    
    /**
     * Only a "group" chat_type with non-empty ID and name arrays changes the screen; with any
     * other chat_type the personal form stays in place. Under "group", selectedUserIds is assigned
     * from the extras even when the names array is missing.
     */
    private fun handleIntentData() {
        val chatType = intent.getStringExtra("chat_type")
        
        if (chatType == "group") {
            selectedUserIds = intent.getLongArrayExtra("selected_user_ids")
            selectedUserNames = intent.getStringArrayExtra("selected_user_names")
            
            if (selectedUserIds != null && selectedUserIds?.isNotEmpty() == true && 
                selectedUserNames != null && selectedUserNames?.isNotEmpty() == true) {
                // Переключаемся на групповой чат
                binding.chatTypeLabel.visibility = View.GONE
                // Hiding the radio group locks the type, since createChat routes to
                // createGroupChat whenever selectedUserIds is non-empty, regardless of the checked
                // button.
                binding.chatTypeRadioGroup.visibility = View.GONE
                
                // Показываем поле для названия группы
                showGroupChatFields()
                
                // Заполняем поле выбранными участниками
                binding.participantsEditText.setText(selectedUserIds?.joinToString(", "))
                // The field shows the IDs joined with ", ", so [5, 7] reads "5, 7";
                // createGroupChat sends the array itself, not this text.
                binding.participantsEditText.isEnabled = false // Делаем поле неактивным
                
                // Фокусируем на поле названия группы
                binding.groupTitleEditText.requestFocus()
                
                // Обновляем заголовок
                binding.titleTextView.text = "Создать групповой чат"
            }
        }
    }

    private fun setupViews() {
        // Personal fields are shown before any listener is attached, so the first form does not
        // depend on a radio change event.
        showPersonalChatFields()

        // Настройка переключения типа чата
        binding.chatTypeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Each branch swaps which input groups are visible; the entity inputs are not
                // touched here and keep their visibility across switches.
                R.id.radioPersonal -> showPersonalChatFields()
                R.id.radioGroup -> showGroupChatFields()
                R.id.radioExternal -> showExternalChatFields()
            }
        }
        
        // Кнопка выбора пользователя
        binding.selectUserButton.setOnClickListener {
            val intent = Intent(this, UserSelectionActivity::class.java)
            // The reply arrives in onActivityResult under REQUEST_SELECT_USER.
            startActivityForResult(intent, REQUEST_SELECT_USER)
        }

        // Кнопка создания чата
        binding.createButton.setOnClickListener {
            createChat()
        }

        // Валидация полей при вводе
        binding.groupTitleEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Any edit hides a shown error message; the same watcher is repeated for the
            // participants, external title and entity fields below.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.errorTextView.visibility = View.GONE
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        binding.participantsEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.errorTextView.visibility = View.GONE
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        binding.externalTitleEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.errorTextView.visibility = View.GONE
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        binding.entityEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.errorTextView.visibility = View.GONE
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
    }

    private fun showPersonalChatFields() {
        // Показываем выбор пользователя, убираем поля группового и внешнего чата
        binding.companionLabel.visibility = View.VISIBLE
        binding.selectUserButton.visibility = View.VISIBLE
        binding.selectedUserTextView.visibility = View.VISIBLE

        binding.groupTitleLabel.visibility = View.GONE
        binding.groupTitleInputLayout.visibility = View.GONE
        binding.participantsLabel.visibility = View.GONE
        binding.participantsInputLayout.visibility = View.GONE
        binding.externalTitleLabel.visibility = View.GONE
        binding.externalTitleInputLayout.visibility = View.GONE
    }

    private fun showGroupChatFields() {
        // Убираем выбор пользователя, показываем поля названия группы
        binding.companionLabel.visibility = View.GONE
        binding.selectUserButton.visibility = View.GONE
        binding.selectedUserTextView.visibility = View.GONE

        binding.groupTitleLabel.visibility = View.VISIBLE
        binding.groupTitleInputLayout.visibility = View.VISIBLE
        
        // Поле для ID участников скрыто, если участники выбраны через интент
        val participantsVisibility = if (selectedUserIds?.isNotEmpty() == true) View.GONE else View.VISIBLE
        binding.participantsLabel.visibility = participantsVisibility
        binding.participantsInputLayout.visibility = participantsVisibility
        
        binding.externalTitleLabel.visibility = View.GONE
        binding.externalTitleInputLayout.visibility = View.GONE
        
        // Если пользователи выбраны через интент, скрываем поле для ID организации
        if (selectedUserIds != null && selectedUserIds?.isNotEmpty() == true) {
            // Entity inputs are hidden only in this preset case, and nothing on this screen shows
            // them again; createGroupChat then sends a null entity.
            binding.entityLabel.visibility = View.GONE
            binding.entityInputLayout.visibility = View.GONE
        }
    }

    private fun showExternalChatFields() {
        // Убираем выбор пользователя, показываем только поля внешнего чата
        binding.companionLabel.visibility = View.GONE
        binding.selectUserButton.visibility = View.GONE
        binding.selectedUserTextView.visibility = View.GONE

        binding.groupTitleLabel.visibility = View.GONE
        binding.groupTitleInputLayout.visibility = View.GONE
        binding.participantsLabel.visibility = View.GONE
        binding.participantsInputLayout.visibility = View.GONE

        binding.externalTitleLabel.visibility = View.VISIBLE
        binding.externalTitleInputLayout.visibility = View.VISIBLE
    }

    private fun createChat() {
        // Если есть выбранные пользователи, значит создаем групповой чат
        if (selectedUserIds != null && selectedUserIds?.isNotEmpty() == true) {
            createGroupChat()
            return
        }
        
        // An ID that matches no case, such as -1 when no button is checked, falls back to
        // personal.
        val selectedType = when (binding.chatTypeRadioGroup.checkedRadioButtonId) {
            R.id.radioPersonal -> "personal"
            R.id.radioGroup -> "group"
            R.id.radioExternal -> "external"
            else -> "personal"
        }

        when (selectedType) {
            "personal" -> createPersonalChat()
            "group" -> createGroupChat()
            "external" -> createExternalChat()
        }
    }

    private fun createPersonalChat() {
        // The local copy lets the null check smart-cast the mutable property to Long.
        val selectedUserId = selectedUserId
        val entityIdText = binding.entityEditText.text?.toString()?.trim()

        if (selectedUserId == null) {
            binding.errorTextView.text = "Выберите собеседника"
            binding.errorTextView.visibility = View.VISIBLE
            return
        }

        // Empty or non-numeric text gives null instead of throwing.
        val entityId = entityIdText?.toLongOrNull()

        // Set before the request so the observer treats the following Loading, Success or Error as
        // a reply to this screen.
        isCreatingChat = true

        // Фиксированный ID провайдера
        val providerId = 994L

        viewModel.createPersonalChat(providerId, selectedUserId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_USER && resultCode == RESULT_OK) {
            // getLongExtra returns -1 when the extra is absent, and a null data intent leaves the
            // ID null; the check below rejects both cases and leaves the label unchanged.
            selectedUserId = data?.getLongExtra("selected_user_id", -1)
            selectedUserName = data?.getStringExtra("selected_user_name")
            if (selectedUserId != null && selectedUserId != -1L) {
                binding.selectedUserTextView.text = "Выбран: $selectedUserName (ID: $selectedUserId)"
                binding.selectedUserTextView.visibility = View.VISIBLE
                binding.selectUserButton.text = "Изменить выбор"
            }
        }
    }

    private fun createGroupChat() {
        val title = binding.groupTitleEditText.text?.toString()?.trim()

        if (title.isNullOrBlank()) {
            binding.errorTextView.text = "Введите название группы"
            binding.errorTextView.visibility = View.VISIBLE
            return
        }
        
        // Если пользователи выбраны через интент, используем их ID
        val participantIds = if (selectedUserIds != null) {
            selectedUserIds?.toList() ?: emptyList()
        } else {
            // Иначе парсим введенные ID участников
            val participantsText = binding.participantsEditText.text?.toString()?.trim()
            if (participantsText.isNullOrBlank()) {
                emptyList()
            } else {
                try {
                    participantsText.split(",").map { it.trim().toLong() }
                } catch (e: NumberFormatException) {
                    binding.errorTextView.text = "Некорректные ID участников"
                    binding.errorTextView.visibility = View.VISIBLE
                    return
                }
            }
        }

        // Reached with an empty list when no text was typed or the intent array was empty.
        if (participantIds.isEmpty()) {
            binding.errorTextView.text = "Не выбраны участники группы"
            binding.errorTextView.visibility = View.VISIBLE
            return
        }

        isCreatingChat = true

        // Фиксированный ID провайдера
        val providerId = 994L

        // Если участники выбраны через интент, передаем null для entityId
        val entityId = if (selectedUserIds != null && selectedUserIds?.isNotEmpty() == true) {
            null
        } else {
            val entityIdText = binding.entityEditText.text?.toString()?.trim()
            entityIdText?.toLongOrNull()
        }

        viewModel.createGroupChat(providerId, participantIds, title, entityId)
    }

    private fun createExternalChat() {
        val title = binding.externalTitleEditText.text?.toString()?.trim()
        val entityIdText = binding.entityEditText.text?.toString()?.trim()

        if (title.isNullOrBlank()) {
            binding.errorTextView.text = "Введите название чата"
            binding.errorTextView.visibility = View.VISIBLE
            return
        }

        // External chats need only a title; an entity ID that does not parse as Long is sent as
        // null.
        val entityId = entityIdText?.toLongOrNull()

        isCreatingChat = true

        viewModel.createExternalChat(title, entityId)
    }

    private fun observeViewModel() {
        // With the activity as lifecycle owner, updates stop after destroy. LiveData also
        // redelivers its latest value when the screen starts, and the isCreatingChat checks ignore
        // that value until a request is made.
        viewModel.chatsState.observe(this, Observer { state ->
            when (state) {
                is MainViewModel.ChatsState.Loading -> {
                    if (isCreatingChat) {
                        binding.progressBar.visibility = View.VISIBLE
                        binding.createButton.isEnabled = false
                        binding.errorTextView.visibility = View.GONE
                    }
                }
                is MainViewModel.ChatsState.Success -> {
                    // The flag is not cleared on this path; finish ends the screen after the
                    // toast.
                    if (isCreatingChat) {
                        binding.progressBar.visibility = View.GONE
                        binding.createButton.isEnabled = true
                        Toast.makeText(this, "Чат успешно создан", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
                is MainViewModel.ChatsState.Error -> {
                    if (isCreatingChat) {
                        binding.progressBar.visibility = View.GONE
                        binding.createButton.isEnabled = true
                        binding.errorTextView.text = state.message
                        binding.errorTextView.visibility = View.VISIBLE
                        Toast.makeText(this, state.message, Toast.LENGTH_LONG).show()
                        // Clearing the flag re-arms the form: later states are ignored until the
                        // user presses create again, and the error text stays until a watched
                        // field is edited.
                        isCreatingChat = false
                    }
                }
            }
        })
    }
}
