/*
 * Holds typed references to the avatar image and the email, ID and name text views of the
 * item_user layout, whose root is a MaterialCardView. Both inflate methods end in bind, which
 * looks up the four children by ID in order and builds the binding only when all are present, so
 * every public field is non-null.
 */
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

public final class ItemUserBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView userAvatarImageView;

  @NonNull
  public final TextView userEmailTextView;

  @NonNull
  public final TextView userIdTextView;

  @NonNull
  public final TextView userNameTextView;

  private ItemUserBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView userAvatarImageView, @NonNull TextView userEmailTextView,
      @NonNull TextView userIdTextView, @NonNull TextView userNameTextView) {
    this.rootView = rootView;
    this.userAvatarImageView = userAvatarImageView;
    this.userEmailTextView = userEmailTextView;
    this.userIdTextView = userIdTextView;
    this.userNameTextView = userNameTextView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the view is added to it afterwards only
    // when attachToParent is true, and that case needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still set to the missing view's ID, so the order below
    // decides which one is named when several are absent.
    missingId: {
      id = R.id.userAvatarImageView;
      ImageView userAvatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (userAvatarImageView == null) {
        break missingId;
      }

      id = R.id.userEmailTextView;
      TextView userEmailTextView = ViewBindings.findChildViewById(rootView, id);
      if (userEmailTextView == null) {
        break missingId;
      }

      id = R.id.userIdTextView;
      TextView userIdTextView = ViewBindings.findChildViewById(rootView, id);
      if (userIdTextView == null) {
        break missingId;
      }

      id = R.id.userNameTextView;
      TextView userNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (userNameTextView == null) {
        break missingId;
      }

      // The cast succeeds only if the layout root is a MaterialCardView; otherwise a
      // ClassCastException is thrown after all four lookups have succeeded.
      return new ItemUserBinding((MaterialCardView) rootView, userAvatarImageView, userEmailTextView,
          userIdTextView, userNameTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
