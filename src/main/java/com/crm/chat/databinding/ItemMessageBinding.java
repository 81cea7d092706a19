/*
 * Holds typed references to the views of the item_message layout so callers can fill one message
 * row without repeated lookups. A caller either inflates the layout through one of the two inflate
 * methods, which both end in bind, or hands an already inflated root to bind directly. bind
 * resolves every required child by ID in a fixed order and builds the object only once all
 * twenty-one are found, so every public field is non-null for the life of the binding. The fields
 * are final and set once in the private constructor, and nothing here changes them afterwards.
 */
package com.crm.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.crm.chat.R;

public final class ItemMessageBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ConstraintLayout
   * rather than the plain View the ViewBinding interface asks for.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The public view fields fall into sent, received and unprefixed reply groups, plus the sender
   * name and timestamp; this class only stores them and sets no visibility or content on any of
   * them.
   */
  @NonNull
  public final LinearLayout receivedFileLayout;

  @NonNull
  public final TextView receivedFileNameText;

  @NonNull
  public final ImageView receivedImagePreview;

  @NonNull
  public final CardView receivedMessageCard;

  @NonNull
  public final TextView receivedMessageText;

  @NonNull
  public final LinearLayout receivedReplyIndicator;

  @NonNull
  public final TextView receivedReplyMessageText;

  @NonNull
  public final TextView receivedReplySenderText;

  @NonNull
  public final LinearLayout replyIndicator;

  @NonNull
  public final TextView replyMessageText;

  @NonNull
  public final TextView replySenderText;

  @NonNull
  public final TextView senderNameText;

  @NonNull
  public final LinearLayout sentFileLayout;

  @NonNull
  public final TextView sentFileNameText;

  @NonNull
  public final ImageView sentImagePreview;

  @NonNull
  public final CardView sentMessageCard;

  @NonNull
  public final TextView sentMessageText;

  @NonNull
  public final LinearLayout sentReplyIndicator;

  @NonNull
  public final TextView sentReplyMessageText;

  @NonNull
  public final TextView sentReplySenderText;

  @NonNull
  public final TextView timestampText;

  /**
   * Private, so the only way to obtain an instance is through bind, which checks that each
   * argument was found in the layout before any field is assigned.
   */
  private ItemMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout receivedFileLayout, @NonNull TextView receivedFileNameText,
      @NonNull ImageView receivedImagePreview, @NonNull CardView receivedMessageCard,
      @NonNull TextView receivedMessageText, @NonNull LinearLayout receivedReplyIndicator,
      @NonNull TextView receivedReplyMessageText, @NonNull TextView receivedReplySenderText,
      @NonNull LinearLayout replyIndicator, @NonNull TextView replyMessageText,
      @NonNull TextView replySenderText, @NonNull TextView senderNameText,
      @NonNull LinearLayout sentFileLayout, @NonNull TextView sentFileNameText,
      @NonNull ImageView sentImagePreview, @NonNull CardView sentMessageCard,
      @NonNull TextView sentMessageText, @NonNull LinearLayout sentReplyIndicator,
      @NonNull TextView sentReplyMessageText, @NonNull TextView sentReplySenderText,
      @NonNull TextView timestampText) {
    this.rootView = rootView;
    this.receivedFileLayout = receivedFileLayout;
    this.receivedFileNameText = receivedFileNameText;
    this.receivedImagePreview = receivedImagePreview;
    this.receivedMessageCard = receivedMessageCard;
    this.receivedMessageText = receivedMessageText;
    this.receivedReplyIndicator = receivedReplyIndicator;
    this.receivedReplyMessageText = receivedReplyMessageText;
    this.receivedReplySenderText = receivedReplySenderText;
    this.replyIndicator = replyIndicator;
    this.replyMessageText = replyMessageText;
    this.replySenderText = replySenderText;
    this.senderNameText = senderNameText;
    this.sentFileLayout = sentFileLayout;
    this.sentFileNameText = sentFileNameText;
    this.sentImagePreview = sentImagePreview;
    this.sentMessageCard = sentMessageCard;
    this.sentMessageText = sentMessageText;
    this.sentReplyIndicator = sentReplyIndicator;
    this.sentReplyMessageText = sentReplyMessageText;
    this.sentReplySenderText = sentReplySenderText;
    this.timestampText = timestampText;
  }

  /**
   * Returns the same root view that was passed to bind or produced by inflate, so adding it to a
   * parent brings along every view referenced by the fields.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout attributes get no layout
   * parameters from a container; use the three-argument form when a parent is available.
   */
  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while forcing false lets the inflater build layout parameters suited to
    // that parent without adding the view yet, and keeps the returned View as the layout root
    // instead of the parent.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    // Attaching is done here by hand after inflation; a true flag needs a non-null parent, because
    // addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree whose children carry the item_message IDs, not just one inflated here.
   * Throws NullPointerException naming the first missing ID, or ClassCastException if all views
   * are found but the root is not a ConstraintLayout.
   */
  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its ID into id before searching, so a break leaves id holding exactly the
    // ID that failed, the code after the block can report it, and the remaining lookups are
    // skipped.
    missingId: {
      // Lookups run in this fixed order, so when several views are missing only the first one here
      // is reported; for example, if both receivedFileNameText and timestampText are absent, the
      // error names receivedFileNameText.
      id = R.id.receivedFileLayout;
      LinearLayout receivedFileLayout = ViewBindings.findChildViewById(rootView, id);
      if (receivedFileLayout == null) {
        break missingId;
      }

      id = R.id.receivedFileNameText;
      TextView receivedFileNameText = ViewBindings.findChildViewById(rootView, id);
      if (receivedFileNameText == null) {
        break missingId;
      }

      id = R.id.receivedImagePreview;
      ImageView receivedImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (receivedImagePreview == null) {
        break missingId;
      }

      id = R.id.receivedMessageCard;
      CardView receivedMessageCard = ViewBindings.findChildViewById(rootView, id);
      if (receivedMessageCard == null) {
        break missingId;
      }

      id = R.id.receivedMessageText;
      TextView receivedMessageText = ViewBindings.findChildViewById(rootView, id);
      if (receivedMessageText == null) {
        break missingId;
      }

      id = R.id.receivedReplyIndicator;
      LinearLayout receivedReplyIndicator = ViewBindings.findChildViewById(rootView, id);
      if (receivedReplyIndicator == null) {
        break missingId;
      }

      id = R.id.receivedReplyMessageText;
      TextView receivedReplyMessageText = ViewBindings.findChildViewById(rootView, id);
      if (receivedReplyMessageText == null) {
        break missingId;
      }

      id = R.id.receivedReplySenderText;
      TextView receivedReplySenderText = ViewBindings.findChildViewById(rootView, id);
      if (receivedReplySenderText == null) {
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

      id = R.id.senderNameText;
      TextView senderNameText = ViewBindings.findChildViewById(rootView, id);
      if (senderNameText == null) {
        break missingId;
      }

      id = R.id.sentFileLayout;
      LinearLayout sentFileLayout = ViewBindings.findChildViewById(rootView, id);
      if (sentFileLayout == null) {
        break missingId;
      }

      id = R.id.sentFileNameText;
      TextView sentFileNameText = ViewBindings.findChildViewById(rootView, id);
      if (sentFileNameText == null) {
        break missingId;
      }

      id = R.id.sentImagePreview;
      ImageView sentImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (sentImagePreview == null) {
        break missingId;
      }

      id = R.id.sentMessageCard;
      CardView sentMessageCard = ViewBindings.findChildViewById(rootView, id);
      if (sentMessageCard == null) {
        break missingId;
      }

      id = R.id.sentMessageText;
      TextView sentMessageText = ViewBindings.findChildViewById(rootView, id);
      if (sentMessageText == null) {
        break missingId;
      }

      id = R.id.sentReplyIndicator;
      LinearLayout sentReplyIndicator = ViewBindings.findChildViewById(rootView, id);
      if (sentReplyIndicator == null) {
        break missingId;
      }

      id = R.id.sentReplyMessageText;
      TextView sentReplyMessageText = ViewBindings.findChildViewById(rootView, id);
      if (sentReplyMessageText == null) {
        break missingId;
      }

      id = R.id.sentReplySenderText;
      TextView sentReplySenderText = ViewBindings.findChildViewById(rootView, id);
      if (sentReplySenderText == null) {
        break missingId;
      }

      id = R.id.timestampText;
      TextView timestampText = ViewBindings.findChildViewById(rootView, id);
      if (timestampText == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups returned non-null, which is what lets every field
      // be declared @NonNull; the cast checks the root's type only at this point.
      return new ItemMessageBinding((ConstraintLayout) rootView, receivedFileLayout,
          receivedFileNameText, receivedImagePreview, receivedMessageCard, receivedMessageText,
          receivedReplyIndicator, receivedReplyMessageText, receivedReplySenderText,
          replyIndicator, replyMessageText, replySenderText, senderNameText, sentFileLayout,
          sentFileNameText, sentImagePreview, sentMessageCard, sentMessageText,
          sentReplyIndicator, sentReplyMessageText, sentReplySenderText, timestampText);
    }
    // getResourceName turns the numeric ID back into its full resource name in the form
    // package:type/entry, so the message reads like "Missing required view with ID:
    // com.crm.chat:id/timestampText" rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
