/*
 * Binds the settings_divider layout, whose root FrameLayout is itself the divider, so rootView and
 * divider are the same object. bind only checks for a null root and casts it. It makes no child
 * lookups, so there is no missing-id error.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.torvetia.odm.R;

public final class SettingsDividerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout divider;

  private SettingsDividerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout divider) {
    this.rootView = rootView;
    this.divider = divider;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsDividerBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass both casts, which accept null, and end up stored
    // in the @NonNull fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There is no findChildViewById call because the divider is the root; it is cast again so both
    // fields share one FrameLayout.
    FrameLayout divider = (FrameLayout) rootView;
    return new SettingsDividerBinding((FrameLayout) rootView, divider);
  }
}
