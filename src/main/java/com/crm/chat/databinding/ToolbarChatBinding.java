/*
 * Holds typed references to the back button, avatar image and name text of the toolbar_chat
 * layout, rooted at a ConstraintLayout. Callers inflate it or pass an existing root to bind, which
 * finds the three children by ID in a fixed order and throws a NullPointerException naming the
 * first missing one, so a built binding never holds a null view.
 */
package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;

public final class ToolbarChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageView chatAvatarImageView;

  @NonNull
  public final TextView chatNameTextView;

  private ToolbarChatBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton backButton,
      @NonNull ImageView chatAvatarImageView, @NonNull TextView chatNameTextView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.chatAvatarImageView = chatAvatarImageView;
    this.chatNameTextView = chatNameTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout parameters; attaching happens on the next lines and
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.toolbar_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search so that after a break it names the missing view; for instance,
    // with backButton present but chatAvatarImageView absent, the message names
    // chatAvatarImageView and chatNameTextView is never looked up.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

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

      // Reached only after all three lookups succeed; the cast then throws ClassCastException if
      // the root is not a ConstraintLayout.
      return new ToolbarChatBinding((ConstraintLayout) rootView, backButton, chatAvatarImageView,
          chatNameTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
