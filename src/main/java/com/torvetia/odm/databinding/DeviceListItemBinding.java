/*
 * Binds a device list item row: an icon inside a frame, a text view, and the LinearLayout row
 * itself. inflate creates the layout and calls bind, which looks up the icon, its frame and the
 * text in that order and throws on the first one missing. The row is exposed twice, through
 * getRoot and through deviceItemLayout.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class DeviceListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final FrameLayout deviceIconLayout;

  /**
   * Refers to the same object as rootView, since bind assigns both from the root.
   */
  @NonNull
  public final LinearLayout deviceItemLayout;

  @NonNull
  public final TextView textView;

  private DeviceListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView deviceIcon,
      @NonNull FrameLayout deviceIconLayout, @NonNull LinearLayout deviceItemLayout,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.deviceIcon = deviceIcon;
    this.deviceIconLayout = deviceIconLayout;
    this.deviceItemLayout = deviceItemLayout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.device_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing required view and reports its ID.
    int id;
    missingId: {
      id = R.id.deviceIcon;
      ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.deviceIconLayout;
      FrameLayout deviceIconLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceIconLayout == null) {
        break missingId;
      }

      // The row is the root itself, so it is taken by casting rather than searched for;
      // findChildViewById only searches descendants and would not find it. No missing-view check
      // applies here.
      LinearLayout deviceItemLayout = (LinearLayout) rootView;

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new DeviceListItemBinding((LinearLayout) rootView, deviceIcon, deviceIconLayout,
          deviceItemLayout, textView);
    }
    // If deviceIcon is missing, id is still R.id.deviceIcon at the break, so the message names
    // that view even when textView is absent too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
