/*
 * Binds the landing layout's FrameLayout root and its three required descendants (a LinearLayout
 * and two Buttons) into final fields. Both inflate overloads end in bind, which looks up each
 * descendant by id in a fixed order. It then either builds the object or throws naming the first
 * id it could not find. Callers take the content view from getRoot and reach the buttons through
 * the public fields.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class ActivityLandingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Button privacyButton;

  private ActivityLandingBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout buttonsLayout,
      @NonNull Button loginButton, @NonNull Button privacyButton) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.loginButton = loginButton;
    this.privacyButton = privacyButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLandingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLandingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can build layout params from
    // it; attaching is then done by hand, which means attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_landing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLandingBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it still names the view that came back null;
    // e.g. a layout without loginButton leaves id at R.id.loginButton and the message ends with
    // its full "package:id/loginButton" resource name.
    missingId: {
      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.privacyButton;
      Button privacyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top element is not a FrameLayout; every
      // lookup above must have succeeded to get here.
      return new ActivityLandingBinding((FrameLayout) rootView, buttonsLayout, loginButton,
          privacyButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
