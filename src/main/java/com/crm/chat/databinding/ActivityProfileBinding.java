/*
 * Holds typed references to the nine views of the profile layout R.layout.activity_profile: the
 * avatar, four text fields, an error line, a progress bar, the save button and the toolbar. Both
 * inflate overloads hand the inflated root to bind. bind builds the binding only if every id is
 * found, and otherwise throws naming the first id that is missing.
 */
package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Typed references to the child views of R.layout.activity_profile. Instances come only from bind
 * after every lookup succeeds, so every public field is non-null.
 */
public final class ActivityProfileBinding implements ViewBinding {
  /**
   * The layout root. bind casts it to LinearLayout, so any other root class throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatarImageView;

  @NonNull
  public final TextInputEditText emailEditText;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final TextInputEditText firstNameEditText;

  @NonNull
  public final TextInputEditText lastNameEditText;

  @NonNull
  public final TextInputEditText phoneEditText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton saveButton;

  /**
   * The androidx.appcompat Toolbar, so the layout must declare that class for bind's assignment to
   * succeed.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor is private, so a binding exists only after bind has found every view.
   */
  private ActivityProfileBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarImageView,
      @NonNull TextInputEditText emailEditText, @NonNull TextView errorTextView,
      @NonNull TextInputEditText firstNameEditText, @NonNull TextInputEditText lastNameEditText,
      @NonNull TextInputEditText phoneEditText, @NonNull ProgressBar progressBar,
      @NonNull MaterialButton saveButton, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.avatarImageView = avatarImageView;
    this.emailEditText = emailEditText;
    this.errorTextView = errorTextView;
    this.firstNameEditText = firstNameEditText;
    this.lastNameEditText = lastNameEditText;
    this.phoneEditText = phoneEditText;
    this.progressBar = progressBar;
    this.saveButton = saveButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so no container layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false even when a parent is given, because an attached inflate would
    // return the parent rather than the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing view breaks out of this labeled block with id left at the failing id; a full pass
    // returns from inside.
    missingId: {
      // Setting id before each lookup lets the error name the exact missing view. The first
      // failure stops the checks.
      id = R.id.avatarImageView;
      ImageView avatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (avatarImageView == null) {
        break missingId;
      }

      id = R.id.emailEditText;
      TextInputEditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.firstNameEditText;
      TextInputEditText firstNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (firstNameEditText == null) {
        break missingId;
      }

      id = R.id.lastNameEditText;
      TextInputEditText lastNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (lastNameEditText == null) {
        break missingId;
      }

      id = R.id.phoneEditText;
      TextInputEditText phoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (phoneEditText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order. Swapping two TextInputEditText
      // arguments would still compile but would bind the wrong fields.
      return new ActivityProfileBinding((LinearLayout) rootView, avatarImageView, emailEditText,
          errorTextView, firstNameEditText, lastNameEditText, phoneEditText, progressBar,
          saveButton, toolbar);
    }
    // getResourceName yields a name such as "com.crm.chat:id/saveButton" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
