/*
 * Lets the user pick one or more people from a server-backed list and returns them to the calling
 * screen as a personal or group chat choice. onCreate reads the saved server address and token,
 * initialises MainViewModel, wires the views and loads the full list. Searching replaces the list
 * with query results fetched through the same getUsers call. The selection lives only in
 * selectedUsers, which the adapter reads back through lambdas on every bind, so each toggle
 * refreshes the subtitle, the done button and all visible rows. The done action packs the picks
 * into a result Intent and finishes.
 */
package com.crm.chat.ui.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.crm.chat.R
import com.crm.chat.data.api.User
import com.crm.chat.databinding.ActivityUserSelectionBinding
import com.crm.chat.databinding.ItemUserBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UserSelectionActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUserSelectionBinding
    private val viewModel: MainViewModel by viewModels()
    private lateinit var userAdapter: UserAdapter
    /**
     * Keeps picks in the order they were tapped, and that order carries into the id and name
     * arrays of a group result. Membership checks use User's equals, so a user that comes back in
     * a later search matches only if it compares equal.
     */
    private val selectedUsers = mutableListOf<User>()
    /**
     * Holds the pending debounced search so that a newer keystroke can cancel it before it runs.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Initialize the view model only when authorization data is present
        val serverUrl = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
            .getString("server_url", "") ?: ""
        val authToken = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
            .getString("auth_token", "") ?: ""
        val apiKey = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
            .getString("api_key", "") ?: ""
        
        // initialize runs only when both the token and the server address are non-empty;
        // setupViews and loadUsers still go ahead either way.
        if (authToken.isNotEmpty() && serverUrl.isNotEmpty()) {
            viewModel.initialize(this, serverUrl, authToken, apiKey)
        }
        
        setupViews()
        // Loads the unfiltered list right away; a search typed later replaces it.
        loadUsers()
    }
    
    private fun setupViews() {
        // Toolbar setup
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Выберите пользователей"
        }
        
        binding.toolbar.inflateMenu(R.menu.menu_user_selection)
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_done) {
                onDoneClicked()
                true
            } else {
                false
            }
        }
        
        // Runs before the adapter exists, which is allowed because it and
        // updateDoneButtonVisibility touch only the toolbar and the done button.
        updateToolbarSubtitle()
        
        // RecyclerView setup
        userAdapter = UserAdapter(
            onUserClick = { user -> toggleUserSelection(user) },
            isUserSelected = { user -> selectedUsers.contains(user) }
        )
        
        // The adapter holds lambdas that read selectedUsers when a row is bound rather than a copy
        // of it, so rows show the current selection once they are rebound.
        binding.usersRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@UserSelectionActivity)
            adapter = userAdapter
        }
        
        // Search functionality
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A submit searches at once without waiting for the 300 ms debounce.
                searchUsers(query)
                return true
            }
            
            override fun onQueryTextChange(newText: String?): Boolean {
                // Debounce search
                searchJob?.cancel()
                // Each change cancels the previous job and starts one that waits 300 ms, so
                // quickly typing "anna" yields a single search for "anna". Clearing the text ends
                // up in loadUsers through searchUsers.
                searchJob = CoroutineScope(Dispatchers.Main).launch {
                    delay(300)
                    searchUsers(newText)
                }
                return true
            }
        })
        
        // Returning false lets the SearchView carry on with its default close handling after the
        // full list is requested again.
        binding.searchView.setOnCloseListener {
            loadUsers() // Reload all users when search is closed
            false
        }
        
        // Done button
        binding.doneButton.setOnClickListener {
            onDoneClicked()
        }
        
        // Initially hide done button
        updateDoneButtonVisibility()
    }
    
    private fun loadUsers() {
        binding.progressBar.visibility = View.VISIBLE
        binding.emptyTextView.visibility = View.GONE
        
        // The result from getUsers is observed with this activity as lifecycle owner. The observer
        // hides the spinner first, then shows either rows or the empty or error text.
        CoroutineScope(Dispatchers.Main).launch {
            viewModel.getUsers(null).observe(this@UserSelectionActivity) { result ->
                binding.progressBar.visibility = View.GONE
                
                // fold takes exactly one branch: success with a list, or failure, whose message
                // (nullable in Kotlin) goes to a toast while the previous rows stay in place.
                result.fold(
                    onSuccess = { users ->
                        if (users.isEmpty()) {
                            binding.emptyTextView.apply {
                                visibility = View.VISIBLE
                                text = "Пользователи не найдены"
                            }
                            // The old rows go too, so none stays under the empty message.
                            userAdapter.submitList(users)
                        } else {
                            // Clearing the message here undoes text left by an earlier empty or
                            // failed load.
                            binding.emptyTextView.visibility = View.GONE
                            userAdapter.submitList(users)
                        }
                    },
                    onFailure = { error ->
                        binding.emptyTextView.apply {
                            visibility = View.VISIBLE
                            text = "Ошибка загрузки пользователей"
                        }
                        Toast.makeText(this@UserSelectionActivity, error.message, Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }
    
    private fun searchUsers(query: String?) {
        // Null, empty or whitespace-only queries fall back to the unfiltered list.
        if (query.isNullOrBlank()) {
            loadUsers()
            return
        }
        
        binding.progressBar.visibility = View.VISIBLE
        binding.emptyTextView.visibility = View.GONE
        
        // Same flow as loadUsers, but the query goes to getUsers and the messages name the search,
        // for example quoting "ivan" when nothing matches.
        CoroutineScope(Dispatchers.Main).launch {
            viewModel.getUsers(query).observe(this@UserSelectionActivity) { result ->
                binding.progressBar.visibility = View.GONE
                
                result.fold(
                    onSuccess = { users ->
                        if (users.isEmpty()) {
                            binding.emptyTextView.apply {
                                visibility = View.VISIBLE
                                text = "Пользователи не найдены по запросу \"$query\""
                            }
                            userAdapter.submitList(users)
                        } else {
                            binding.emptyTextView.visibility = View.GONE
                            userAdapter.submitList(users)
                        }
                    },
                    onFailure = { error ->
                        binding.emptyTextView.apply {
                            visibility = View.VISIBLE
                            text = "Ошибка поиска"
                        }
                        Toast.makeText(this@UserSelectionActivity, error.message, Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }
    
    private fun toggleUserSelection(user: User) {
        // A second tap on the same user removes it, so the list behaves as a toggle set. Selection
        // is not part of User, so DiffUtil would see no change; that is why every row is rebound
        // with notifyDataSetChanged after the counters update.
        if (selectedUsers.contains(user)) {
            selectedUsers.remove(user)
        } else {
            selectedUsers.add(user)
        }
        
        updateToolbarSubtitle()
        updateDoneButtonVisibility()
        
        // Notify adapter to update selection state
        userAdapter.notifyDataSetChanged()
    }
    
    private fun updateToolbarSubtitle() {
        val count = selectedUsers.size
        // Picks the Russian noun form by count: zero, exactly 1, 2 to 4 (3 gives "Выбрано 3
        // пользователя"), and everything from 5 up (7 gives "пользователей").
        val subtitle = when {
            count == 0 -> "Никто не выбран"
            count == 1 -> "Выбран 1 пользователь"
            count < 5 -> "Выбрано $count пользователя"
            else -> "Выбрано $count пользователей"
        }
        supportActionBar?.subtitle = subtitle
        // Keeps the done button in step whenever the subtitle changes.
        updateDoneButtonVisibility()
    }
    
    private fun updateDoneButtonVisibility() {
        val count = selectedUsers.size
        
        // One pick offers a personal chat, two or more offer a group chat with the count (3 picks
        // give "Создать групповой чат (3)"), and none hides the button.
        if (count > 0) {
            binding.doneButton.visibility = View.VISIBLE
            binding.doneButton.text = if (count == 1) {
                "Создать личный чат"
            } else {
                "Создать групповой чат ($count)"
            }
        } else {
            binding.doneButton.visibility = View.GONE
        }
    }
    
    private fun onDoneClicked() {
        // Result contract for the caller: chat_type "personal" comes with a single
        // selected_user_id and selected_user_name. chat_type "group" comes with selected_user_ids
        // as a LongArray and selected_user_names as a String array, both in selection order.
        when (selectedUsers.size) {
            // Also reached from the toolbar menu item, which is not hidden here, so this guard
            // shows a hint and keeps the screen open.
            0 -> {
                Toast.makeText(this, "Выберите хотя бы одного пользователя", Toast.LENGTH_SHORT).show()
                return
            }
            1 -> {
                val selectedUser = selectedUsers[0]
                val resultIntent = Intent()
                resultIntent.putExtra("selected_user_id", selectedUser.id)
                resultIntent.putExtra("selected_user_name", selectedUser.name)
                resultIntent.putExtra("chat_type", "personal")
                setResult(RESULT_OK, resultIntent)
                finish()
            }
            else -> {
                // Index i in both arrays refers to the same user.
                val selectedUserIds = selectedUsers.map { it.id }.toLongArray()
                val selectedUserNames = selectedUsers.map { it.name }.toTypedArray()
                val resultIntent = Intent()
                resultIntent.putExtra("selected_user_ids", selectedUserIds)
                resultIntent.putExtra("selected_user_names", selectedUserNames)
                resultIntent.putExtra("chat_type", "group")
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // Sets the cancelled result before going back, so the caller receives no selection.
        setResult(RESULT_CANCELED)
        onBackPressedDispatcher.onBackPressed()
        return true
    }
    
    // UserAdapter class
    class UserAdapter(
        private val onUserClick: (User) -> Unit,
        private val isUserSelected: (User) -> Boolean
    ) : ListAdapter<User, UserAdapter.UserViewHolder>(UserDiffCallback()) {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val binding = ItemUserBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // Every holder gets the same two lambdas, so click handling and the selection lookup
            // stay in the activity.
            return UserViewHolder(binding, onUserClick, isUserSelected)
        }
        
        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            holder.bind(getItem(position))
        }
        
        class UserViewHolder(
            private val binding: ItemUserBinding,
            private val onUserClick: (User) -> Unit,
            private val isUserSelected: (User) -> Boolean
        ) : RecyclerView.ViewHolder(binding.root) {
            
            /**
             * Called again on every rebind, including after notifyDataSetChanged, so the highlight
             * and the click listener are refreshed from the current user each time.
             */
            fun bind(user: User) {
                binding.userNameTextView.text = user.name
                binding.userIdTextView.text = "ID: ${user.id}"
                // A missing email shows as empty text. Below, a blank avatar URL draws initials
                // directly. Otherwise Glide loads a circle-cropped image, with a stock camera icon
                // while loading and the initials bitmap if loading fails; that bitmap is built on
                // every bind, even when the load succeeds.
                binding.userEmailTextView.text = user.email ?: ""
                
                // Avatar loading
                if (user.avatarUrl.isNullOrBlank()) {
                    // No photo: draw initials on a per-user colour
                    binding.userAvatarImageView.setImageBitmap(createInitialsBitmap(user.name))
                } else {
                    // Avatar URL present: load it through Glide
                    Glide.with(binding.userAvatarImageView)
                        .load(user.avatarUrl)
                        .circleCrop()
                        .placeholder(android.R.drawable.ic_menu_camera)
                        .error(createInitialsBitmap(user.name))
                        .into(binding.userAvatarImageView)
                }
                
                // Update selection state
                binding.root.isSelected = isUserSelected(user)
                // Setting transparent for unselected users clears a highlight left on a recycled
                // row.
                binding.root.setBackgroundResource(
                    if (isUserSelected(user)) R.color.selected_item_background else android.R.color.transparent
                )
                
                // The listener captures this bind's user, so a recycled view reports the user it
                // now shows.
                binding.root.setOnClickListener {
                    onUserClick(user)
                }
            }
        }
        
        companion object {
            // Picks a colour from a fixed palette based on the given id
            private fun getUserColor(userId: Long): Int {
                // Eight colours. The index is the absolute value of the id's low 32 bits modulo 8:
                // id 10 gives 10 % 8 = 2, the third entry, and -13 gives 13 % 8 = 5.
                val colors = arrayOf(
                    "#E53935", "#1E88E5", "#43A047", "#FB8C00",
                    "#8E24AA", "#00ACC1", "#FDD835", "#6D4C41"
                )
                val colorIndex = kotlin.math.abs(userId.toInt()) % colors.size
                return Color.parseColor(colors[colorIndex])
            }
            
            // Builds a round bitmap with the user's initials
            fun createInitialsBitmap(userName: String): Bitmap {
                // Splits on single spaces only. "anna" gives "A" and "anna petrova" gives "AP".
                // Three or more parts, including a double space that leaves an empty part, give
                // only the first letter of the first part. An empty name gives empty initials.
                val initials = userName.split(" ").let { names ->
                    when {
                        names.size == 1 -> names[0].take(1).uppercase()
                        names.size == 2 -> "${names[0].take(1)}${names[1].take(1)}".uppercase()
                        else -> names.firstOrNull()?.take(1)?.uppercase() ?: "U"
                    }
                }
                
                // Stable colour derived from the user name
                val userId = userName.hashCode().toLong()
                // The same name always hashes to the same colour. toLong followed by toInt inside
                // getUserColor gives back the original hash.
                val backgroundColor = getUserColor(userId)
                
                // A 192 px square. The circle centred at 96 with radius 96 fills it, and the text
                // size is half the side, 96 px.
                val size = 192
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                
                val paint = Paint().apply {
                    color = backgroundColor
                    isAntiAlias = true
                    style = Paint.Style.FILL
                }
                
                // Draw the circle
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
                
                // Draw the text
                val textPaint = Paint().apply {
                    color = Color.WHITE
                    textSize = size * 0.5f
                    textAlign = Paint.Align.CENTER
                    isAntiAlias = true
                    typeface = Typeface.DEFAULT_BOLD
                }
                
                // drawText puts the baseline at y. Ascent is negative and descent positive, so
                // subtracting half their sum moves the baseline down by half the glyph height and
                // centres the letters vertically on 96.
                val yPos = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
                canvas.drawText(initials, size / 2f, yPos, textPaint)
                
                return bitmap
            }
        }
        
        class UserDiffCallback : DiffUtil.ItemCallback<User>() {
            override fun areItemsTheSame(oldItem: User, newItem: User): Boolean {
                // The same id means the same row, so DiffUtil updates or moves it instead of
                // removing and re-adding it.
                return oldItem.id == newItem.id
            }
            
            override fun areContentsTheSame(oldItem: User, newItem: User): Boolean {
                // Content equality uses User's equals, and any difference triggers a rebind of
                // that row.
                return oldItem == newItem
            }
        }
    }
}
