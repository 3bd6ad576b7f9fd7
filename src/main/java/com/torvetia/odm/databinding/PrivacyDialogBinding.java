/*
 * Binds the privacy_dialog layout, including two nested bindings for included action bars. The
 * actionBar view is wrapped by ActionBarBinding.bind and the itamActionBar view by
 * NoNetworkActionBarBinding.bind. Required views are checked in order, and the first missing one
 * is reported by resource name. The dummy TextView is looked up without that check, so the dummy
 * field may be null; the other fields are the close Button, the content LinearLayout and a WebView
 * named message.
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

public final class PrivacyDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ActionBarBinding actionBar;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final LinearLayout content;

  /**
   * Null when the inflated layout has no view with id dummy, so callers must check it before use.
   */
  @Nullable
  public final TextView dummy;

  @NonNull
  public final NoNetworkActionBarBinding itamActionBar;

  @NonNull
  public final WebView message;

  private PrivacyDialogBinding(@NonNull LinearLayout rootView, @NonNull ActionBarBinding actionBar,
      @NonNull Button closeButton, @NonNull LinearLayout content, @Nullable TextView dummy,
      @NonNull NoNetworkActionBarBinding itamActionBar, @NonNull WebView message) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.closeButton = closeButton;
    this.content = content;
    this.dummy = dummy;
    this.itamActionBar = itamActionBar;
    this.message = message;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.privacy_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.actionBar;
      // Looked up as a plain View because it is passed to ActionBarBinding.bind rather than stored
      // directly.
      View actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }
      ActionBarBinding binding_actionBar = ActionBarBinding.bind(actionBar);

      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // Optional view: absent in some layout variants
      TextView dummy = ViewBindings.findChildViewById(rootView, R.id.dummy);

      // id is reassigned only for required views, and the dummy lookup above leaves it untouched,
      // so an absent dummy can never be the id reported.
      id = R.id.itamActionBar;
      View itamActionBar = ViewBindings.findChildViewById(rootView, id);
      if (itamActionBar == null) {
        break missingId;
      }
      // NoNetworkActionBarBinding.bind casts the view to FrameLayout, so the included view with
      // this id must have a FrameLayout root.
      NoNetworkActionBarBinding binding_itamActionBar = NoNetworkActionBarBinding.bind(itamActionBar
          );

      id = R.id.message;
      // This only finds the WebView; loading any content into it is left to the caller.
      WebView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      return new PrivacyDialogBinding((LinearLayout) rootView, binding_actionBar, closeButton,
          content, dummy, binding_itamActionBar, message);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
