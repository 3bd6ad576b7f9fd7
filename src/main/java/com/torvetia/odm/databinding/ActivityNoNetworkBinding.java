/*
 * Binds the no-network screen: a RelativeLayout root, text views, two buttons, a content
 * LinearLayout, and an included action bar that gets its own nested binding. bind checks the ids
 * in a fixed order and binds the included view as soon as it is found. It throws naming the first
 * id here that is missing. Callers reach the action bar's views through the nested
 * noNetworkActionBar field, not through this class.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class ActivityNoNetworkBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final Button findMeterButton;

  /**
   * This is the included layout's binding rather than a View, so the action bar's views are
   * reached one level down, for example through noNetworkActionBar.getRoot().
   */
  @NonNull
  public final NoNetworkActionBarBinding noNetworkActionBar;

  @NonNull
  public final TextView noNetworkText;

  @NonNull
  public final TextView noNetworkTitle;

  @NonNull
  public final TextView privacyLink;

  @NonNull
  public final Button reloadButton;

  private ActivityNoNetworkBinding(@NonNull RelativeLayout rootView, @NonNull TextView appVersion,
      @NonNull LinearLayout contentLayout, @NonNull Button findMeterButton,
      @NonNull NoNetworkActionBarBinding noNetworkActionBar, @NonNull TextView noNetworkText,
      @NonNull TextView noNetworkTitle, @NonNull TextView privacyLink,
      @NonNull Button reloadButton) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.contentLayout = contentLayout;
    this.findMeterButton = findMeterButton;
    this.noNetworkActionBar = noNetworkActionBar;
    this.noNetworkText = noNetworkText;
    this.noNetworkTitle = noNetworkTitle;
    this.privacyLink = privacyLink;
    this.reloadButton = reloadButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNoNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNoNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but attaching is done by addView afterward, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_no_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNoNetworkBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Some ids here (app_version, no_network_action_bar) are snake case while their fields are
      // camel case; lookups use the id, so the layout must keep these exact id names.
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.findMeterButton;
      Button findMeterButton = ViewBindings.findChildViewById(rootView, id);
      if (findMeterButton == null) {
        break missingId;
      }

      id = R.id.no_network_action_bar;
      // The included view is fetched as a plain View because its concrete class comes from the
      // included layout's root, which the nested bind then handles.
      View noNetworkActionBar = ViewBindings.findChildViewById(rootView, id);
      if (noNetworkActionBar == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups, so any exception it throws escapes from
      // here before the ids that follow are checked.
      NoNetworkActionBarBinding binding_noNetworkActionBar = NoNetworkActionBarBinding.bind(noNetworkActionBar);

      id = R.id.noNetworkText;
      TextView noNetworkText = ViewBindings.findChildViewById(rootView, id);
      if (noNetworkText == null) {
        break missingId;
      }

      id = R.id.noNetworkTitle;
      TextView noNetworkTitle = ViewBindings.findChildViewById(rootView, id);
      if (noNetworkTitle == null) {
        break missingId;
      }

      id = R.id.privacyLink;
      TextView privacyLink = ViewBindings.findChildViewById(rootView, id);
      if (privacyLink == null) {
        break missingId;
      }

      id = R.id.reloadButton;
      Button reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top element is not a RelativeLayout.
      return new ActivityNoNetworkBinding((RelativeLayout) rootView, appVersion, contentLayout,
          findMeterButton, binding_noNetworkActionBar, noNetworkText, noNetworkTitle, privacyLink,
          reloadButton);
    }
    // Worked example: if privacyLink is absent, the six earlier lookups and the nested bind
    // succeed, id is left at R.id.privacyLink, and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
