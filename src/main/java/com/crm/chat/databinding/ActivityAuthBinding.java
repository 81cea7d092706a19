/*
 * Holds typed references to the views of the sign-in layout R.layout.activity_auth. Both inflate
 * overloads end in bind, which looks up each of the ten required ids under the root. It builds the
 * binding only when all ten are found; otherwise it throws and names the first id that is missing.
 * getRoot returns the LinearLayout root for the caller to display.
 */
package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Typed references to the child views of R.layout.activity_auth, the sign-in screen. Instances
 * come only from bind after every lookup succeeds, so every public field is non-null.
 */
public final class ActivityAuthBinding implements ViewBinding {
  /**
   * The root of the layout. bind casts it to LinearLayout, so a root of any other class throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton additionalSettingsButton;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final TextInputEditText emailEditText;

  @NonNull
  public final TextInputLayout emailInputLayout;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final TextInputEditText passwordEditText;

  @NonNull
  public final TextInputLayout passwordInputLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView titleTextView;

  /**
   * The constructor is private, so an instance can come only from bind, which has already checked
   * every view.
   */
  private ActivityAuthBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton additionalSettingsButton, @NonNull TextView descriptionTextView,
      @NonNull TextInputEditText emailEditText, @NonNull TextInputLayout emailInputLayout,
      @NonNull TextView errorTextView, @NonNull MaterialButton loginButton,
      @NonNull TextInputEditText passwordEditText, @NonNull TextInputLayout passwordInputLayout,
      @NonNull ProgressBar progressBar, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.additionalSettingsButton = additionalSettingsButton;
    this.descriptionTextView = descriptionTextView;
    this.emailEditText = emailEditText;
    this.emailInputLayout = emailInputLayout;
    this.errorTextView = errorTextView;
    this.loginButton = loginButton;
    this.passwordEditText = passwordEditText;
    this.passwordInputLayout = passwordInputLayout;
    this.progressBar = progressBar;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and is not attached.
   */
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are built for it. attach stays false
    // because inflate with attach true returns the parent, not the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the failing id, which
    // leads to the throw below. A full pass returns from inside the block.
    missingId: {
      // id is set before each lookup so the error can name the exact view. Lookups run in the
      // order written, and only the first missing one is reported.
      id = R.id.additionalSettingsButton;
      // If the view under this id is not a MaterialButton, the assignment throws
      // ClassCastException instead of the missing-view error.
      MaterialButton additionalSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (additionalSettingsButton == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.emailEditText;
      TextInputEditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.emailInputLayout;
      TextInputLayout emailInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailInputLayout == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      TextInputEditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.passwordInputLayout;
      TextInputLayout passwordInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordInputLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      return new ActivityAuthBinding((LinearLayout) rootView, additionalSettingsButton,
          descriptionTextView, emailEditText, emailInputLayout, errorTextView, loginButton,
          passwordEditText, passwordInputLayout, progressBar, titleTextView);
    }
    // getResourceName gives the full form, e.g. "com.crm.chat:id/loginButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
