/*
 * Gives typed access to the disclaimer layout's title, text, continue button and button row.
 * inflate creates the view tree and hands it to bind, which checks the four child IDs in order.
 * bind fails on the first ID not present, naming it in a NullPointerException. bind can also be
 * called on its own with a root inflated elsewhere.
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

public final class DisclaimerFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextView disclaimerText;

  @NonNull
  public final TextView disclaimerTitle;

  /**
   * Only bind calls this, and only after every lookup has succeeded.
   */
  private DisclaimerFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonLayout, @NonNull Button continueButton,
      @NonNull TextView disclaimerText, @NonNull TextView disclaimerTitle) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.continueButton = continueButton;
    this.disclaimerText = disclaimerText;
    this.disclaimerTitle = disclaimerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DisclaimerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DisclaimerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is set, the root is added to parent
    // afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.disclaimer_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DisclaimerFragmentBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves this block with id set to the lookup that returned null; a successful run
    // returns from inside the block and skips the error path below.
    missingId: {
      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.disclaimerText;
      TextView disclaimerText = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerText == null) {
        break missingId;
      }

      id = R.id.disclaimerTitle;
      TextView disclaimerTitle = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerTitle == null) {
        break missingId;
      }

      // rootView is cast rather than looked up, so a root other than a LinearLayout throws
      // ClassCastException.
      return new DisclaimerFragmentBinding((LinearLayout) rootView, buttonLayout, continueButton,
          disclaimerText, disclaimerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
