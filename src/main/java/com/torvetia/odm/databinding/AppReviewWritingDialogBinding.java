/*
 * Gives typed, final references to the views of the app review writing dialog layout: a title, two
 * images, a positive-button row and its yes label. Either inflate overload inflates the layout and
 * hands the new root to bind. bind looks up each child by ID in a fixed order and passes them to
 * the private constructor, so an instance exists only once every required view was found. getRoot
 * returns the ConstraintLayout at the top of the layout.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class AppReviewWritingDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final ImageView imgClose;

  @NonNull
  public final ImageView imgThumbsUp;

  @NonNull
  public final LinearLayout linearPositiveButton;

  @NonNull
  public final TextView txtYes;

  private AppReviewWritingDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView dialogTitle, @NonNull ImageView imgClose, @NonNull ImageView imgThumbsUp,
      @NonNull LinearLayout linearPositiveButton, @NonNull TextView txtYes) {
    this.rootView = rootView;
    this.dialogTitle = dialogTitle;
    this.imgClose = imgClose;
    this.imgThumbsUp = imgThumbsUp;
    this.linearPositiveButton = linearPositiveButton;
    this.txtYes = txtYes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppReviewWritingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppReviewWritingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the new view itself rather than the parent, so
    // bind always receives this layout's root; attaching is done separately below.
    View root = inflater.inflate(R.layout.app_review_writing_dialog, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppReviewWritingDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing required view and reports its ID.
    int id;
    missingId: {
      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.imgClose;
      ImageView imgClose = ViewBindings.findChildViewById(rootView, id);
      if (imgClose == null) {
        break missingId;
      }

      id = R.id.imgThumbsUp;
      ImageView imgThumbsUp = ViewBindings.findChildViewById(rootView, id);
      if (imgThumbsUp == null) {
        break missingId;
      }

      id = R.id.linearPositiveButton;
      LinearLayout linearPositiveButton = ViewBindings.findChildViewById(rootView, id);
      if (linearPositiveButton == null) {
        break missingId;
      }

      id = R.id.txt_yes;
      TextView txtYes = ViewBindings.findChildViewById(rootView, id);
      if (txtYes == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a ConstraintLayout; any other root type
      // fails here with a ClassCastException.
      return new AppReviewWritingDialogBinding((ConstraintLayout) rootView, dialogTitle, imgClose,
          imgThumbsUp, linearPositiveButton, txtYes);
    }
    // id still holds the ID tried last, which is the one whose lookup failed; getResourceName
    // turns that number into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
