/*
 * Wraps the layout given by R.layout.navigations_divider, whose only bound view is its
 * LinearLayout root, exposed both by getRoot and as divider. bind performs no child lookups, so it
 * cannot fail for a missing view; it rejects only a null root.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.torvetia.odm.R;

public final class NavigationsDividerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout divider;

  private NavigationsDividerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout divider) {
    this.rootView = rootView;
    this.divider = divider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationsDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationsDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the LinearLayout root is returned; addView throws NullPointerException
    // if attaching with a null parent.
    View root = inflater.inflate(R.layout.navigations_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationsDividerBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else touches rootView before the cast, and casting null
    // succeeds, so without this check a binding with null fields would be built.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Same object as the root; a root that is not a LinearLayout throws ClassCastException here.
    LinearLayout divider = (LinearLayout) rootView;

    return new NavigationsDividerBinding((LinearLayout) rootView, divider);
  }
}
