package com.crm.chat.ui.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.crm.chat.data.AppConstants
import com.crm.chat.databinding.ActivitySettingsBinding

/**
 * Connection settings: the server URL and API key that sign-in uses. Their checks stay in
 * AuthViewModel.loginWithCustomServer.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Настройки подключения"

        val prefs = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        binding.serverUrlEditText.setText(prefs.getString("server_url", null) ?: AppConstants.SERVER_URL)
        binding.apiKeyEditText.setText(prefs.getString("api_key", null) ?: AppConstants.API_KEY)

        binding.saveButton.setOnClickListener {
            prefs.edit()
                .putString("server_url", binding.serverUrlEditText.text.toString().trim())
                .putString("api_key", binding.apiKeyEditText.text.toString().trim())
                .apply()
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
