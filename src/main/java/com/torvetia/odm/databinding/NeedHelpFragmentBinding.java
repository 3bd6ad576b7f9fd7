/*
 * Binds the layout given by R.layout.need_help_fragment: a LinearLayout root containing a
 * LinearLayout named buttonLayout, three Buttons and four TextViews. inflate creates the tree and
 * passes it to bind. bind looks up all eight children in declaration order, stops at the first
 * missing one and throws a NullPointerException naming it. Once construction succeeds, every
 * public field is final and non-null.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class NeedHelpFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button callUsButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView needHelpText1;

  @NonNull
  public final TextView needHelpText2;

  @NonNull
  public final TextView needHelpText3;

  @NonNull
  public final TextView needHelpTitle;

  @NonNull
  public final Button sendFeedbackButton;

  /**
   * Private, so bind is its only caller and each argument has passed a null check before arriving.
   */
  private NeedHelpFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonLayout, @NonNull Button callUsButton,
      @NonNull Button cancelButton, @NonNull TextView needHelpText1,
      @NonNull TextView needHelpText2, @NonNull TextView needHelpText3,
      @NonNull TextView needHelpTitle, @NonNull Button sendFeedbackButton) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.callUsButton = callUsButton;
    this.cancelButton = cancelButton;
    this.needHelpText1 = needHelpText1;
    this.needHelpText2 = needHelpText2;
    this.needHelpText3 = needHelpText3;
    this.needHelpTitle = needHelpTitle;
    this.sendFeedbackButton = sendFeedbackButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NeedHelpFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout params are not resolved against a container, and the
    // view remains detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NeedHelpFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout's own root rather than parent, which
    // is what bind casts to LinearLayout.
    View root = inflater.inflate(R.layout.need_help_fragment, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NeedHelpFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in the order the fields are declared. For example, if both needHelpText2 and
      // sendFeedbackButton are absent, the break happens at needHelpText2 and that id is reported.
      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.callUsButton;
      // If the view found is not a Button, the generic result is cast at this assignment and
      // throws ClassCastException, bypassing the missing-id message.
      Button callUsButton = ViewBindings.findChildViewById(rootView, id);
      if (callUsButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.needHelpText1;
      TextView needHelpText1 = ViewBindings.findChildViewById(rootView, id);
      if (needHelpText1 == null) {
        break missingId;
      }

      id = R.id.needHelpText2;
      TextView needHelpText2 = ViewBindings.findChildViewById(rootView, id);
      if (needHelpText2 == null) {
        break missingId;
      }

      id = R.id.needHelpText3;
      TextView needHelpText3 = ViewBindings.findChildViewById(rootView, id);
      if (needHelpText3 == null) {
        break missingId;
      }

      id = R.id.needHelpTitle;
      TextView needHelpTitle = ViewBindings.findChildViewById(rootView, id);
      if (needHelpTitle == null) {
        break missingId;
      }

      id = R.id.sendFeedbackButton;
      Button sendFeedbackButton = ViewBindings.findChildViewById(rootView, id);
      if (sendFeedbackButton == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; otherwise it throws
      // ClassCastException after all eight lookups have passed.
      return new NeedHelpFragmentBinding((LinearLayout) rootView, buttonLayout, callUsButton,
          cancelButton, needHelpText1, needHelpText2, needHelpText3, needHelpTitle,
          sendFeedbackButton);
    }
    // getResourceName yields package:type/entry, so the message ends in id/ followed by the
    // failing entry name. An id with no resource name makes this call throw
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
