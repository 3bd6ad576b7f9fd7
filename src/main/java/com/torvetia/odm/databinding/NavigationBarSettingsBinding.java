/*
 * Binds the layout given by R.layout.navigation_bar_settings in the same shape as
 * NavigationBarBinding: a RelativeLayout root that doubles as the navigation field, plus header
 * and description text views. inflate produces the tree and calls bind. bind checks the two text
 * views in order and fails with a NullPointerException naming the first one missing.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class NavigationBarSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView header;

  @NonNull
  public final RelativeLayout navigation;

  private NavigationBarSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView description, @NonNull TextView header, @NonNull RelativeLayout navigation) {
    this.rootView = rootView;
    this.description = description;
    this.header = header;
    this.navigation = navigation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationBarSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationBarSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns this layout's root; a true attachToParent with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.navigation_bar_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationBarSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.description;
      // If a view with this id exists but is not a TextView, the assignment throws
      // ClassCastException instead of breaking out.
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.header;
      // Checked after description, so header is named only when description was found.
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // The root is reused rather than searched for, because findChildViewById never matches
      // rootView itself; navigation and getRoot() are one object.
      RelativeLayout navigation = (RelativeLayout) rootView;

      return new NavigationBarSettingsBinding((RelativeLayout) rootView, description, header,
          navigation);
    }
    // id holds R.id.description or R.id.header, whichever lookup broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
