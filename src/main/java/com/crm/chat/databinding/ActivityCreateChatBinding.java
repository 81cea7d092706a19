/*
 * Holds typed references to the views of the activity_create_chat layout, so callers reach each
 * widget without repeated id lookups. The two inflate methods turn the layout resource into a view
 * tree and pass its root to bind. bind looks up all twenty-five child views by id in a fixed order
 * and stops at the first one that is absent. Only when every view is found does bind call the
 * private constructor, so a built instance never holds a null view; otherwise it throws with the
 * missing view's resource name. Instances keep no state beyond these final references.
 */
package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements ViewBinding so code that handles any binding can get the root through getRoot; every
 * public field is final and is set once in the constructor.
 */
public final class ActivityCreateChatBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot, whose return type is
   * narrowed from View to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chatTypeLabel;

  @NonNull
  public final RadioGroup chatTypeRadioGroup;

  @NonNull
  public final TextView companionLabel;

  @NonNull
  public final MaterialButton createButton;

  @NonNull
  public final TextInputEditText entityEditText;

  @NonNull
  public final TextInputLayout entityInputLayout;

  @NonNull
  public final TextView entityLabel;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final TextInputEditText externalTitleEditText;

  @NonNull
  public final TextInputLayout externalTitleInputLayout;

  @NonNull
  public final TextView externalTitleLabel;

  @NonNull
  public final TextInputEditText groupTitleEditText;

  @NonNull
  public final TextInputLayout groupTitleInputLayout;

  @NonNull
  public final TextView groupTitleLabel;

  @NonNull
  public final TextInputEditText participantsEditText;

  @NonNull
  public final TextInputLayout participantsInputLayout;

  @NonNull
  public final TextView participantsLabel;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView providerInfo;

  @NonNull
  public final RadioButton radioExternal;

  /**
   * Despite its name this field is typed RadioButton; the RadioGroup in this binding is
   * chatTypeRadioGroup.
   */
  @NonNull
  public final RadioButton radioGroup;

  @NonNull
  public final RadioButton radioPersonal;

  @NonNull
  public final MaterialButton selectUserButton;

  @NonNull
  public final TextView selectedUserTextView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Private, so instances come only from bind, after each argument has been checked non-null; the
   * parameters follow the same order as bind's lookups.
   */
  private ActivityCreateChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView chatTypeLabel, @NonNull RadioGroup chatTypeRadioGroup,
      @NonNull TextView companionLabel, @NonNull MaterialButton createButton,
      @NonNull TextInputEditText entityEditText, @NonNull TextInputLayout entityInputLayout,
      @NonNull TextView entityLabel, @NonNull TextView errorTextView,
      @NonNull TextInputEditText externalTitleEditText,
      @NonNull TextInputLayout externalTitleInputLayout, @NonNull TextView externalTitleLabel,
      @NonNull TextInputEditText groupTitleEditText,
      @NonNull TextInputLayout groupTitleInputLayout, @NonNull TextView groupTitleLabel,
      @NonNull TextInputEditText participantsEditText,
      @NonNull TextInputLayout participantsInputLayout, @NonNull TextView participantsLabel,
      @NonNull ProgressBar progressBar, @NonNull TextView providerInfo,
      @NonNull RadioButton radioExternal, @NonNull RadioButton radioGroup,
      @NonNull RadioButton radioPersonal, @NonNull MaterialButton selectUserButton,
      @NonNull TextView selectedUserTextView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.chatTypeLabel = chatTypeLabel;
    this.chatTypeRadioGroup = chatTypeRadioGroup;
    this.companionLabel = companionLabel;
    this.createButton = createButton;
    this.entityEditText = entityEditText;
    this.entityInputLayout = entityInputLayout;
    this.entityLabel = entityLabel;
    this.errorTextView = errorTextView;
    this.externalTitleEditText = externalTitleEditText;
    this.externalTitleInputLayout = externalTitleInputLayout;
    this.externalTitleLabel = externalTitleLabel;
    this.groupTitleEditText = groupTitleEditText;
    this.groupTitleInputLayout = groupTitleInputLayout;
    this.groupTitleLabel = groupTitleLabel;
    this.participantsEditText = participantsEditText;
    this.participantsInputLayout = participantsInputLayout;
    this.participantsLabel = participantsLabel;
    this.progressBar = progressBar;
    this.providerInfo = providerInfo;
    this.radioExternal = radioExternal;
    this.radioGroup = radioGroup;
    this.radioPersonal = radioPersonal;
    this.selectUserButton = selectUserButton;
    this.selectedUserTextView = selectedUserTextView;
    this.titleTextView = titleTextView;
  }

  /**
   * Returns the same root view that bind received, which for the inflate methods is the freshly
   * inflated layout root.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is attached
   * nowhere.
   */
  @NonNull
  public static ActivityCreateChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null, because parent.addView is called on
   * it; when it is false the parent only supplies layout params during inflation.
   */
  @NonNull
  public static ActivityCreateChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, because LayoutInflater.inflate with attachToRoot true
    // returns the parent rather than the inflated root, and bind would then search and cast the
    // wrong view; attaching separately keeps root pointing at the layout's own root.
    View root = inflater.inflate(R.layout.activity_create_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a tree that was inflated by other means, as long as its root is a
   * ConstraintLayout and it contains every id below with the matching widget types.
   */
  @NonNull
  public static ActivityCreateChatBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with its id, which is reported below.
    int id;
    // Checks run in field order: if chatTypeLabel is found but chatTypeRadioGroup is not, id still
    // holds R.id.chatTypeRadioGroup when control leaves the block. The message then names that
    // view, and the twenty-three later views are never looked up.
    missingId: {
      id = R.id.chatTypeLabel;
      TextView chatTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (chatTypeLabel == null) {
        break missingId;
      }

      id = R.id.chatTypeRadioGroup;
      RadioGroup chatTypeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (chatTypeRadioGroup == null) {
        break missingId;
      }

      id = R.id.companionLabel;
      TextView companionLabel = ViewBindings.findChildViewById(rootView, id);
      if (companionLabel == null) {
        break missingId;
      }

      id = R.id.createButton;
      MaterialButton createButton = ViewBindings.findChildViewById(rootView, id);
      if (createButton == null) {
        break missingId;
      }

      id = R.id.entityEditText;
      TextInputEditText entityEditText = ViewBindings.findChildViewById(rootView, id);
      if (entityEditText == null) {
        break missingId;
      }

      id = R.id.entityInputLayout;
      TextInputLayout entityInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (entityInputLayout == null) {
        break missingId;
      }

      id = R.id.entityLabel;
      TextView entityLabel = ViewBindings.findChildViewById(rootView, id);
      if (entityLabel == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.externalTitleEditText;
      TextInputEditText externalTitleEditText = ViewBindings.findChildViewById(rootView, id);
      if (externalTitleEditText == null) {
        break missingId;
      }

      id = R.id.externalTitleInputLayout;
      TextInputLayout externalTitleInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (externalTitleInputLayout == null) {
        break missingId;
      }

      id = R.id.externalTitleLabel;
      TextView externalTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (externalTitleLabel == null) {
        break missingId;
      }

      id = R.id.groupTitleEditText;
      TextInputEditText groupTitleEditText = ViewBindings.findChildViewById(rootView, id);
      if (groupTitleEditText == null) {
        break missingId;
      }

      id = R.id.groupTitleInputLayout;
      TextInputLayout groupTitleInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupTitleInputLayout == null) {
        break missingId;
      }

      id = R.id.groupTitleLabel;
      TextView groupTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (groupTitleLabel == null) {
        break missingId;
      }

      id = R.id.participantsEditText;
      TextInputEditText participantsEditText = ViewBindings.findChildViewById(rootView, id);
      if (participantsEditText == null) {
        break missingId;
      }

      id = R.id.participantsInputLayout;
      TextInputLayout participantsInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (participantsInputLayout == null) {
        break missingId;
      }

      id = R.id.participantsLabel;
      TextView participantsLabel = ViewBindings.findChildViewById(rootView, id);
      if (participantsLabel == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.providerInfo;
      TextView providerInfo = ViewBindings.findChildViewById(rootView, id);
      if (providerInfo == null) {
        break missingId;
      }

      id = R.id.radioExternal;
      RadioButton radioExternal = ViewBindings.findChildViewById(rootView, id);
      if (radioExternal == null) {
        break missingId;
      }

      id = R.id.radioGroup;
      RadioButton radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.radioPersonal;
      RadioButton radioPersonal = ViewBindings.findChildViewById(rootView, id);
      if (radioPersonal == null) {
        break missingId;
      }

      id = R.id.selectUserButton;
      MaterialButton selectUserButton = ViewBindings.findChildViewById(rootView, id);
      if (selectUserButton == null) {
        break missingId;
      }

      id = R.id.selectedUserTextView;
      TextView selectedUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectedUserTextView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups succeeded; the cast requires the layout's root
      // element to be a ConstraintLayout, or it throws ClassCastException.
      return new ActivityCreateChatBinding((ConstraintLayout) rootView, chatTypeLabel,
          chatTypeRadioGroup, companionLabel, createButton, entityEditText, entityInputLayout,
          entityLabel, errorTextView, externalTitleEditText, externalTitleInputLayout,
          externalTitleLabel, groupTitleEditText, groupTitleInputLayout, groupTitleLabel,
          participantsEditText, participantsInputLayout, participantsLabel, progressBar,
          providerInfo, radioExternal, radioGroup, radioPersonal, selectUserButton,
          selectedUserTextView, titleTextView);
    }
    // Resources.getResourceName turns the numeric id into its package:type/entry name, so the
    // message reads like ...:id/chatTypeRadioGroup rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view therefore fails at bind time, not later when code uses
    // the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
