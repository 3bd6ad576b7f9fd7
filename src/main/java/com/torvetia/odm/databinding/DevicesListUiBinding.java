/*
 * Holds typed references to the seven views of the devices list layout so callers reach them
 * without repeated ID lookups. A caller either inflates the layout through an inflate method,
 * which then delegates to bind, or hands an already inflated root straight to bind. bind resolves
 * each child by ID in a fixed order and stops at the first one that is absent, throwing with that
 * ID's resource name. Otherwise it builds the immutable binding through the private constructor.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class DevicesListUiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextView deviceListTitle;

  @NonNull
  public final Button deviceNotListedButton;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final LinearLayout linearLayoutList;

  @NonNull
  public final ListView listView;

  /**
   * Private so that instances come only from bind, which passes a non-null view found in the
   * layout for every argument.
   */
  private DevicesListUiBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout buttonsLayout,
      @NonNull Button continueButton, @NonNull TextView deviceListTitle,
      @NonNull Button deviceNotListedButton, @NonNull TextView emptyView,
      @NonNull LinearLayout linearLayoutList, @NonNull ListView listView) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.continueButton = continueButton;
    this.deviceListTitle = deviceListTitle;
    this.deviceNotListedButton = deviceNotListedButton;
    this.emptyView = emptyView;
    this.linearLayoutList = linearLayoutList;
    this.listView = listView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DevicesListUiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DevicesListUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the inflater give the root the parent's layout params;
    // attachment happens separately through addView. With attachToParent true and a null parent,
    // that addView call throws NullPointerException.
    View root = inflater.inflate(R.layout.devices_list_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DevicesListUiBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the ID that was
    // not found, so the code after the block knows which one to report.
    missingId: {
      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.deviceListTitle;
      TextView deviceListTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceListTitle == null) {
        break missingId;
      }

      id = R.id.deviceNotListedButton;
      Button deviceNotListedButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceNotListedButton == null) {
        break missingId;
      }

      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.linearLayoutList;
      LinearLayout linearLayoutList = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutList == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a rootView that is not a LinearLayout throws
      // ClassCastException even when every child was found.
      return new DevicesListUiBinding((LinearLayout) rootView, buttonsLayout, continueButton,
          deviceListTitle, deviceNotListedButton, emptyView, linearLayoutList, listView);
    }
    // getResourceName turns the numeric ID into its package:type/name form for a readable message;
    // only the first missing view is ever reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
