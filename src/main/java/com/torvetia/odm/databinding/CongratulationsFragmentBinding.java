/*
 * Holds typed references to the congratulations fragment layout: a title, a text, a button row and
 * a continue button inside a LinearLayout root. Construction goes through inflate, then bind, then
 * the private constructor. bind is the only place that checks the four children exist, in the
 * order buttonLayout, congratsText, congratsTitle, continueButton.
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

public final class CongratulationsFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final TextView congratsText;

  @NonNull
  public final TextView congratsTitle;

  @NonNull
  public final Button continueButton;

  private CongratulationsFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonLayout, @NonNull TextView congratsText,
      @NonNull TextView congratsTitle, @NonNull Button continueButton) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.congratsText = congratsText;
    this.congratsTitle = congratsTitle;
    this.continueButton = continueButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CongratulationsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CongratulationsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.congratulations_fragment, parent, false);
    // With attachToParent true the parent must be non-null, as addView is invoked on it; the view
    // is added as its last child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CongratulationsFragmentBinding bind(@NonNull View rootView) {
    // Stops at the first missing required view and reports its ID.
    int id;
    missingId: {
      // ViewBindings.findChildViewById searches beneath rootView, so these IDs must belong to
      // descendants of the root, not to the root itself.
      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.congratsText;
      TextView congratsText = ViewBindings.findChildViewById(rootView, id);
      if (congratsText == null) {
        break missingId;
      }

      id = R.id.congratsTitle;
      TextView congratsTitle = ViewBindings.findChildViewById(rootView, id);
      if (congratsTitle == null) {
        break missingId;
      }

      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      return new CongratulationsFragmentBinding((LinearLayout) rootView, buttonLayout, congratsText,
          congratsTitle, continueButton);
    }
    // id is the ID of the first lookup that returned null; for instance, a layout that lacks
    // congratsTitle but has the other views yields a message naming congratsTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
