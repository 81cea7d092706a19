/*
 * Holds typed references to the fifteen views of the chat layout R.layout.activity_chat, which
 * include the message list, the input row, the reply and file-attachment bars, and the toolbar.
 * inflate always goes through bind. bind returns a binding only when every id resolves, and
 * otherwise throws naming the first id that does not. getRoot returns the LinearLayout root.
 */
package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Typed references to the child views of R.layout.activity_chat, the chat screen. Instances come
 * only from bind after every lookup succeeds, so every public field is non-null.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * The root of the layout. bind casts it to LinearLayout, so a layout with a different root class
   * throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton attachButton;

  @NonNull
  public final LinearLayout fileAttachmentIndicator;

  @NonNull
  public final TextView fileAttachmentText;

  @NonNull
  public final ImageButton fileCancelButton;

  @NonNull
  public final ProgressBar loadingProgressBar;

  /**
   * Typed as plain EditText, so the layout may use EditText or any subclass of it.
   */
  @NonNull
  public final EditText messageEditText;

  @NonNull
  public final LinearLayout messageInputLayout;

  /**
   * An androidx RecyclerView; the layout's element must be that class or a subclass of it.
   */
  @NonNull
  public final RecyclerView messagesRecyclerView;

  @NonNull
  public final ImageButton replyCancelButton;

  @NonNull
  public final LinearLayout replyIndicator;

  @NonNull
  public final TextView replyMessageText;

  @NonNull
  public final TextView replySenderText;

  /**
   * A Material FloatingActionButton; a plain ImageButton with this id would fail the assignment in
   * bind.
   */
  @NonNull
  public final FloatingActionButton scrollToBottomFab;

  @NonNull
  public final ImageButton sendButton;

  /**
   * The androidx.appcompat Toolbar, not android.widget.Toolbar. The layout must use the appcompat
   * class, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor is private, so an instance can come only from bind after all fifteen lookups
   * have succeeded.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull ImageButton attachButton,
      @NonNull LinearLayout fileAttachmentIndicator, @NonNull TextView fileAttachmentText,
      @NonNull ImageButton fileCancelButton, @NonNull ProgressBar loadingProgressBar,
      @NonNull EditText messageEditText, @NonNull LinearLayout messageInputLayout,
      @NonNull RecyclerView messagesRecyclerView, @NonNull ImageButton replyCancelButton,
      @NonNull LinearLayout replyIndicator, @NonNull TextView replyMessageText,
      @NonNull TextView replySenderText, @NonNull FloatingActionButton scrollToBottomFab,
      @NonNull ImageButton sendButton, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.attachButton = attachButton;
    this.fileAttachmentIndicator = fileAttachmentIndicator;
    this.fileAttachmentText = fileAttachmentText;
    this.fileCancelButton = fileCancelButton;
    this.loadingProgressBar = loadingProgressBar;
    this.messageEditText = messageEditText;
    this.messageInputLayout = messageInputLayout;
    this.messagesRecyclerView = messagesRecyclerView;
    this.replyCancelButton = replyCancelButton;
    this.replyIndicator = replyIndicator;
    this.replyMessageText = replyMessageText;
    this.replySenderText = replySenderText;
    this.scrollToBottomFab = scrollToBottomFab;
    this.sendButton = sendButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is inflated without a container's layout params and is left
   * unattached.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout params match it. attach stays false because an
    // attached inflate returns the parent, while bind needs the layout root itself.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any missing view breaks out of this labeled block with id left at the failing id. Only a
    // complete pass reaches the return.
    missingId: {
      // id is assigned before every lookup so the thrown message can name the view that was not
      // found. Checks stop at the first missing id.
      id = R.id.attachButton;
      ImageButton attachButton = ViewBindings.findChildViewById(rootView, id);
      if (attachButton == null) {
        break missingId;
      }

      id = R.id.fileAttachmentIndicator;
      LinearLayout fileAttachmentIndicator = ViewBindings.findChildViewById(rootView, id);
      if (fileAttachmentIndicator == null) {
        break missingId;
      }

      id = R.id.fileAttachmentText;
      TextView fileAttachmentText = ViewBindings.findChildViewById(rootView, id);
      if (fileAttachmentText == null) {
        break missingId;
      }

      id = R.id.fileCancelButton;
      ImageButton fileCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (fileCancelButton == null) {
        break missingId;
      }

      id = R.id.loadingProgressBar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.messageEditText;
      EditText messageEditText = ViewBindings.findChildViewById(rootView, id);
      if (messageEditText == null) {
        break missingId;
      }

      id = R.id.messageInputLayout;
      LinearLayout messageInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageInputLayout == null) {
        break missingId;
      }

      id = R.id.messagesRecyclerView;
      RecyclerView messagesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (messagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.replyCancelButton;
      ImageButton replyCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (replyCancelButton == null) {
        break missingId;
      }

      id = R.id.replyIndicator;
      LinearLayout replyIndicator = ViewBindings.findChildViewById(rootView, id);
      if (replyIndicator == null) {
        break missingId;
      }

      id = R.id.replyMessageText;
      TextView replyMessageText = ViewBindings.findChildViewById(rootView, id);
      if (replyMessageText == null) {
        break missingId;
      }

      id = R.id.replySenderText;
      TextView replySenderText = ViewBindings.findChildViewById(rootView, id);
      if (replySenderText == null) {
        break missingId;
      }

      id = R.id.scrollToBottomFab;
      FloatingActionButton scrollToBottomFab = ViewBindings.findChildViewById(rootView, id);
      if (scrollToBottomFab == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // A view under this id of the wrong class throws ClassCastException at this assignment,
      // before any null check.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameters exactly; the types alone cannot
      // catch a swap between the several ImageButton, LinearLayout or TextView arguments.
      return new ActivityChatBinding((LinearLayout) rootView, attachButton, fileAttachmentIndicator,
          fileAttachmentText, fileCancelButton, loadingProgressBar, messageEditText,
          messageInputLayout, messagesRecyclerView, replyCancelButton, replyIndicator,
          replyMessageText, replySenderText, scrollToBottomFab, sendButton, toolbar);
    }
    // Reached only by a break. getResourceName turns the id into a full name such as
    // "com.crm.chat:id/toolbar" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
