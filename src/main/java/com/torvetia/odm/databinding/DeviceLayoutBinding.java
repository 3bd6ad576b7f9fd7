/*
 * Wraps the device layout, whose binding exposes only its ConstraintLayout root and no child
 * views. inflate builds the layout and passes it to bind, which performs no child lookups.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.torvetia.odm.R;

public final class DeviceLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private DeviceLayoutBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.device_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceLayoutBinding bind(@NonNull View rootView) {
    // With nothing to look up, the null check is the only validation; a null root is rejected with
    // an exception named after the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails if the root is not a ConstraintLayout.
    return new DeviceLayoutBinding((ConstraintLayout) rootView);
  }
}
