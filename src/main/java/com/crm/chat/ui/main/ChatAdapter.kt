package com.crm.chat.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.crm.chat.data.model.Chat
import com.crm.chat.databinding.ItemChatBinding

/**
 * One row a chat: its name, last message, unread count and avatar. Names and avatars come from
 * the address book through the two lookups, so rows rebind when it loads.
 */
class ChatAdapter(
    private val onChatClick: (Chat) -> Unit,
    private val getUserName: (Long) -> String,
    private val getUserAvatarUrl: (Long) -> String?
) : ListAdapter<Chat, ChatAdapter.ChatViewHolder>(ChatDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val binding = ItemChatBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ChatViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ChatViewHolder(private val binding: ItemChatBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(chat: Chat) {
            val context = binding.root.context
            val currentUserId = context.getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE)
                .getLong("current_user_id", 12033923L)
            // In a personal chat without a title the row is named after the other participant.
            val companionId = if (chat.type == "personal") chat.users?.find { it.userId != currentUserId }?.userId else null
            val name = chat.title ?: companionId?.let { getUserName(it) } ?: "Чат ${chat.id}"

            binding.chatNameTextView.text = name
            binding.lastMessageTextView.text = chat.lastMessage?.text ?: ""
            binding.unreadCountTextView.text = chat.unseenCount.toString()
            binding.unreadCountTextView.visibility = if (chat.unseenCount > 0) View.VISIBLE else View.GONE

            val initials = UserSelectionActivity.UserAdapter.createInitialsBitmap(name)
            val avatarUrl = companionId?.let { getUserAvatarUrl(it) }
            if (avatarUrl.isNullOrBlank()) {
                binding.chatAvatarImageView.setImageBitmap(initials)
            } else {
                Glide.with(binding.chatAvatarImageView)
                    .load(avatarUrl)
                    .circleCrop()
                    .error(initials)
                    .into(binding.chatAvatarImageView)
            }

            binding.root.setOnClickListener { onChatClick(chat) }
        }
    }

    class ChatDiffCallback : DiffUtil.ItemCallback<Chat>() {
        override fun areItemsTheSame(oldItem: Chat, newItem: Chat): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: Chat, newItem: Chat): Boolean = oldItem == newItem
    }
}
