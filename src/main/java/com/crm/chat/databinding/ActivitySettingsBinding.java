/*
 * Holds typed references to the connection settings layout R.layout.activity_settings: the server
 * URL and API key fields, the save button and the toolbar. inflate always goes through bind. bind
 * returns a binding only when all four ids resolve, and otherwise throws naming the first one that
 * is missing.
 */
package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Typed references to the child views of R.layout.activity_settings, the connection settings
 * screen. Instances come only from bind after every lookup succeeds, so every public field is non-
 * null.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The layout root. bind casts it to LinearLayout, so a different root class throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText apiKeyEditText;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextInputEditText serverUrlEditText;

  /**
   * The androidx.appcompat Toolbar; the layout must use that class.
   */
  @NonNull
  public final Toolbar toolbar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText apiKeyEditText, @NonNull MaterialButton saveButton,
      @NonNull TextInputEditText serverUrlEditText, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.apiKeyEditText = apiKeyEditText;
    this.saveButton = saveButton;
    this.serverUrlEditText = serverUrlEditText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given a container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here, because an attached inflate returns the parent, not the layout
    // root that bind needs.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the failing id; a
    // full pass returns from inside.
    missingId: {
      // id is set before each lookup so the error can name the exact missing view.
      id = R.id.apiKeyEditText;
      TextInputEditText apiKeyEditText = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyEditText == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.serverUrlEditText;
      TextInputEditText serverUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlEditText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((LinearLayout) rootView, apiKeyEditText, saveButton,
          serverUrlEditText, toolbar);
    }
    // Reached only by a break; the id becomes a full name such as
    // "com.crm.chat:id/apiKeyEditText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
