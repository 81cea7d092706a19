/*
 * Shows and edits the current user's profile. On creation it builds an API client from the stored
 * server URL, key and token, then fetches the user by the stored id. It falls back to cached
 * preference values when there is no id, or when the fetch fails or throws. The loaded user is
 * kept in currentUser and copied into the form and avatar view. Saving checks the form, uploads a
 * newly picked avatar first, sends the update, caches the new name, email and phone, and closes
 * the screen.
 */
package com.crm.chat.ui.profile

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.crm.chat.R
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.model.UpdateUserRequest
import com.crm.chat.data.model.User
import com.crm.chat.data.repository.UserRepository
import com.crm.chat.databinding.ActivityProfileBinding
import kotlinx.coroutines.launch

class ProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProfileBinding
    private lateinit var apiClient: ApiClient
    private lateinit var userRepository: UserRepository
    private lateinit var prefs: SharedPreferences
    private var currentUser: User? = null
    private var selectedAvatarUri: Uri? = null

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the result API requires. A null uri means the picker was cancelled, and it is ignored.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { handleImageSelection(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE)
        
        // A missing key and a stored null both become an empty string, so ApiClient always
        // receives non-null values.
        val baseUrl = prefs.getString("server_url", "") ?: ""
        val apiKey = prefs.getString("api_key", "") ?: ""
        val token = prefs.getString("auth_token", "") ?: ""
        
        apiClient = ApiClient(baseUrl, apiKey, token)
        userRepository = UserRepository(apiClient)

        // Runs after binding and userRepository are assigned, because loading uses both of them.
        setupToolbar()
        loadCurrentUserData()
        setupListeners()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Профиль"
    }

    private fun loadCurrentUserData() {
        binding.progressBar.visibility = View.VISIBLE
        
        // An id of 0 or below counts as no stored user, so the network call is skipped and cached
        // values are used directly.
        val userId = prefs.getLong("current_user_id", 0)
        if (userId > 0) {
            lifecycleScope.launch {
                try {
                    val result = userRepository.getUserById(userId)
                    if (result.isSuccess) {
                        currentUser = result.getOrNull()
                        populateUI()
                    } else {
                        // Fallback: load from preferences
                        loadFromPreferences()
                    }
                } catch (e: Exception) {
                    loadFromPreferences()
                } finally {
                    // Hides the spinner on every network path. The fallback also hides it itself,
                    // because the no-id branch never reaches this block.
                    binding.progressBar.visibility = View.GONE
                }
            }
        } else {
            loadFromPreferences()
        }
    }

    private fun loadFromPreferences() {
        val userId = prefs.getLong("current_user_id", 0)
        val userName = prefs.getString("user_name", "")
        val userEmail = prefs.getString("user_email", "")
        val userPhone = prefs.getString("user_phone", "")
        val userAvatarUrl = prefs.getString("user_avatar_url", "")
        
        // Rebuilds first and last name from one stored string. For example, "A B C" gives
        // firstName "A" and lastName "B C", and "A" gives lastName null. This matches the way
        // saveProfile joins the two names.
        val nameParts = userName?.split(" ", limit = 2) ?: emptyList()
        val firstName = nameParts.getOrNull(0) ?: ""
        val lastName = nameParts.getOrNull(1)
        val email = userEmail ?: ""
        
        currentUser = User(
            id = userId,
            firstName = firstName,
            lastName = lastName,
            email = email,
            phone = userPhone,
            avatarUrl = userAvatarUrl,
            position = prefs.getString("user_position", null)
        )
        
        populateUI()
        binding.progressBar.visibility = View.GONE
    }

    private fun populateUI() {
        // Returns early and leaves the fields untouched when no user has been loaded.
        val user = currentUser ?: return
        
        binding.firstNameEditText.setText(user.firstName)
        binding.lastNameEditText.setText(user.lastName)
        binding.emailEditText.setText(user.email)
        binding.phoneEditText.setText(user.phone)
        
        // A null or empty URL shows the launcher icon instead of starting a Glide load.
        if (!user.avatarUrl.isNullOrEmpty()) {
            Glide.with(this)
                .load(user.avatarUrl)
                .circleCrop()
                .placeholder(R.mipmap.ic_launcher)
                .into(binding.avatarImageView)
        } else {
            binding.avatarImageView.setImageResource(R.mipmap.ic_launcher)
        }
    }

    private fun setupListeners() {
        binding.avatarImageView.setOnClickListener {
            openImagePicker()
        }

        binding.saveButton.setOnClickListener {
            saveProfile()
        }
    }

    private fun openImagePicker() {
        pickImageLauncher.launch("image/*")
    }

    /**
     * The picked image is only previewed and remembered here. Nothing is uploaded until
     * saveProfile runs.
     */
    private fun handleImageSelection(uri: Uri) {
        selectedAvatarUri = uri
        Glide.with(this)
            .load(uri)
            .circleCrop()
            .into(binding.avatarImageView)
        
        Toast.makeText(this, "Изображение выбрано", Toast.LENGTH_SHORT).show()
    }

    private fun saveProfile() {
        val firstName = binding.firstNameEditText.text.toString().trim()
        val lastName = binding.lastNameEditText.text.toString().trim()
        val email = binding.emailEditText.text.toString().trim()
        val phone = binding.phoneEditText.text.toString().trim()

        // Only first name and email are required, so last name and phone may be saved empty.
        if (firstName.isEmpty()) {
            binding.errorTextView.text = "Введите имя"
            binding.errorTextView.visibility = View.VISIBLE
            return
        }

        if (email.isEmpty()) {
            binding.errorTextView.text = "Введите email"
            binding.errorTextView.visibility = View.VISIBLE
            return
        }

        binding.progressBar.visibility = View.VISIBLE
        // Disabling the button blocks a second save while one is in progress. The finally block
        // below turns it back on.
        binding.saveButton.isEnabled = false

        lifecycleScope.launch {
            try {
                // With no loaded user the coroutine ends at once, but finally still hides the
                // spinner and re-enables the button.
                val user = currentUser ?: return@launch
                
                // Upload avatar if selected
                selectedAvatarUri?.let { uri ->
                    val avatarResult = userRepository.uploadUserAvatar(user.id, uri, contentResolver)
                    // A failed avatar upload is reported and stops the save, so the screen stays
                    // open for another try.
                    if (avatarResult.isSuccess) {
                        // currentUser takes the upload's returned user. The update below still
                        // uses the earlier user snapshot for its id and position.
                        currentUser = avatarResult.getOrNull()
                    } else {
                        binding.errorTextView.text = "Ошибка загрузки аватара"
                        binding.errorTextView.visibility = View.VISIBLE
                        // Returning from launch still runs the finally block, so the form becomes
                        // usable again.
                        return@launch
                    }
                }
                
                // Update profile
                val updateRequest = UpdateUserRequest(
                    firstName = firstName,
                    lastName = lastName,
                    email = email,
                    phone = phone,
                    position = user.position
                )
                
                // Preferences change only when this call succeeds, so a failed save leaves the
                // cached values as they were.
                val result = userRepository.updateUser(user.id, updateRequest)
                
                if (result.isSuccess) {
                    // Update preferences
                    val fullName = "$firstName $lastName".trim()
                    // Only name, email and phone are cached here, and apply writes them
                    // asynchronously.
                    prefs.edit()
                        .putString("user_name", fullName)
                        .putString("user_email", email)
                        .putString("user_phone", phone)
                        .apply()
                    
                    binding.errorTextView.visibility = View.GONE
                    Toast.makeText(this@ProfileActivity, "Профиль сохранен", Toast.LENGTH_SHORT).show()
                    // The screen closes only after a successful update. On any failure it stays
                    // open with the error shown.
                    finish()
                } else {
                    binding.errorTextView.text = "Ошибка сохранения профиля"
                    binding.errorTextView.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Any exception from the upload or the update ends up here, including one thrown
                // before a Result is returned.
                binding.errorTextView.text = "Ошибка: ${e.localizedMessage}"
                binding.errorTextView.visibility = View.VISIBLE
            } finally {
                binding.progressBar.visibility = View.GONE
                binding.saveButton.isEnabled = true
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the toolbar's up arrow through the back dispatcher, so any registered back
        // callbacks run first; by default the activity finishes. Returning true marks the event as
        // handled.
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
