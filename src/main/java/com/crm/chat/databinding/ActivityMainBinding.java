/*
 * Binds the activity_main layout, whose root and two nested panels, emptyStateLayout and
 * errorStateLayout, are all ConstraintLayouts. inflate creates the tree and passes its root to
 * bind. bind resolves the twelve child views by id in a fixed order, and the private constructor
 * runs only after every lookup succeeds, so the fields are never null. The first absent view ends
 * the lookups and raises a NullPointerException carrying that view's resource name.
 */
package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView chatsRecyclerView;

  @NonNull
  public final FloatingActionButton createChatFab;

  /**
   * A ConstraintLayout found beneath the root, separate from rootView even though it has the same
   * type; errorStateLayout is another such nested panel.
   */
  @NonNull
  public final ConstraintLayout emptyStateLayout;

  @NonNull
  public final TextView emptyStateTextView;

  @NonNull
  public final ConstraintLayout errorStateLayout;

  /**
   * Shares its name with a field in the create-chat binding, but each binding looks the view up
   * only in its own tree, so the two never refer to the same view.
   */
  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView chatsRecyclerView, @NonNull FloatingActionButton createChatFab,
      @NonNull ConstraintLayout emptyStateLayout, @NonNull TextView emptyStateTextView,
      @NonNull ConstraintLayout errorStateLayout, @NonNull TextView errorTextView,
      @NonNull ProgressBar loadingProgressBar, @NonNull ImageView logoImageView,
      @NonNull ImageButton menuButton, @NonNull MaterialButton retryButton,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.chatsRecyclerView = chatsRecyclerView;
    this.createChatFab = createChatFab;
    this.emptyStateLayout = emptyStateLayout;
    this.emptyStateTextView = emptyStateTextView;
    this.errorStateLayout = errorStateLayout;
    this.errorTextView = errorTextView;
    this.loadingProgressBar = loadingProgressBar;
    this.logoImageView = logoImageView;
    this.menuButton = menuButton;
    this.retryButton = retryButton;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent layout params and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root rather than parent, which
    // bind needs for its lookups and cast; attaching happens on the next lines and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with its id, which is reported below.
    int id;
    // If swipeRefreshLayout is absent but the ten views before it exist, id holds
    // R.id.swipeRefreshLayout at the break, and toolbar is never searched.
    missingId: {
      id = R.id.chatsRecyclerView;
      RecyclerView chatsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (chatsRecyclerView == null) {
        break missingId;
      }

      id = R.id.createChatFab;
      FloatingActionButton createChatFab = ViewBindings.findChildViewById(rootView, id);
      if (createChatFab == null) {
        break missingId;
      }

      id = R.id.emptyStateLayout;
      ConstraintLayout emptyStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLayout == null) {
        break missingId;
      }

      id = R.id.emptyStateTextView;
      TextView emptyStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateTextView == null) {
        break missingId;
      }

      id = R.id.errorStateLayout;
      ConstraintLayout errorStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorStateLayout == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.loadingProgressBar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all twelve views were found; the cast throws ClassCastException if the
      // layout's root element is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, chatsRecyclerView, createChatFab,
          emptyStateLayout, emptyStateTextView, errorStateLayout, errorTextView,
          loadingProgressBar, logoImageView, menuButton, retryButton, swipeRefreshLayout, toolbar);
    }
    // The numeric id of the first missing view becomes its package:type/entry resource name, so
    // the message identifies the view by the name used in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
