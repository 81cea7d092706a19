package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Binding for one chat row whose root is a MaterialCardView; all four child views are required,
 * and bind fails if any is absent.
 */
public final class ItemChatBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView chatAvatarImageView;

  @NonNull
  public final TextView chatNameTextView;

  @NonNull
  public final TextView lastMessageTextView;

  @NonNull
  public final TextView unreadCountTextView;

  private ItemChatBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView chatAvatarImageView, @NonNull TextView chatNameTextView,
      @NonNull TextView lastMessageTextView, @NonNull TextView unreadCountTextView) {
    this.rootView = rootView;
    this.chatAvatarImageView = chatAvatarImageView;
    this.chatNameTextView = chatNameTextView;
    this.lastMessageTextView = lastMessageTextView;
    this.unreadCountTextView = unreadCountTextView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.chatAvatarImageView;
      ImageView chatAvatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (chatAvatarImageView == null) {
        break missingId;
      }

      id = R.id.chatNameTextView;
      TextView chatNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (chatNameTextView == null) {
        break missingId;
      }

      id = R.id.lastMessageTextView;
      TextView lastMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (lastMessageTextView == null) {
        break missingId;
      }

      id = R.id.unreadCountTextView;
      TextView unreadCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (unreadCountTextView == null) {
        break missingId;
      }

      return new ItemChatBinding((MaterialCardView) rootView, chatAvatarImageView, chatNameTextView,
          lastMessageTextView, unreadCountTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
