/*
 * Binds the custom EULA dialog layout: accept and refuse buttons, a buttons container and a
 * hide-message view typed only as View, a content LinearLayout, a WebView for the message and an
 * optional text view. inflate creates the layout and delegates to bind, which resolves the
 * required views in order and aborts on the first one missing. One field, dummy, is optional: its
 * lookup never aborts binding, so it may be null while all the others are non-null.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class CustomEulaDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button acceptButton;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View buttonsLayout;

  @NonNull
  public final LinearLayout content;

  /**
   * Nullable because bind stores whatever its lookup returns, including null; callers must check
   * it before use.
   */
  @Nullable
  public final TextView dummy;

  @NonNull
  public final View hideMessage;

  @NonNull
  public final WebView message;

  @NonNull
  public final Button refuseButton;

  private CustomEulaDialogBinding(@NonNull LinearLayout rootView, @NonNull Button acceptButton,
      @NonNull View buttonsLayout, @NonNull LinearLayout content, @Nullable TextView dummy,
      @NonNull View hideMessage, @NonNull WebView message, @NonNull Button refuseButton) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.buttonsLayout = buttonsLayout;
    this.content = content;
    this.dummy = dummy;
    this.hideMessage = hideMessage;
    this.message = message;
    this.refuseButton = refuseButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomEulaDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomEulaDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.custom_eula_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomEulaDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing required view and reports its ID.
    int id;
    missingId: {
      id = R.id.accept_button;
      Button acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      View buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // dummy is looked up with its ID directly instead of through id, and a null result does not
      // break out, so its absence can never produce the missing-view exception.
      TextView dummy = ViewBindings.findChildViewById(rootView, R.id.dummy);

      id = R.id.hide_message;
      View hideMessage = ViewBindings.findChildViewById(rootView, id);
      if (hideMessage == null) {
        break missingId;
      }

      id = R.id.message;
      // findChildViewById is generic, so the result is cast to WebView on assignment; a view of
      // another type under this ID would fail with a ClassCastException.
      WebView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.refuse_button;
      Button refuseButton = ViewBindings.findChildViewById(rootView, id);
      if (refuseButton == null) {
        break missingId;
      }

      return new CustomEulaDialogBinding((LinearLayout) rootView, acceptButton, buttonsLayout,
          content, dummy, hideMessage, message, refuseButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
