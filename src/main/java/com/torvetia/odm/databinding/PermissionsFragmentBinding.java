/*
 * Binds the permissions_fragment layout, giving typed access to an accept Button and to TextViews
 * for a permission's name and detail under a LinearLayout root. Both inflate overloads lead to
 * bind, which resolves acceptButton, permissionDetail and permissionName in that order. It throws
 * on the first of them it cannot find.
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

public final class PermissionsFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button acceptButton;

  @NonNull
  public final TextView permissionDetail;

  @NonNull
  public final TextView permissionName;

  private PermissionsFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button acceptButton,
      @NonNull TextView permissionDetail, @NonNull TextView permissionName) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.permissionDetail = permissionDetail;
    this.permissionName = permissionName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false whatever attachToParent is, so the view is attached at most
    // once, by the addView below, and never twice.
    View root = inflater.inflate(R.layout.permissions_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionsFragmentBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block skips the constructor, and id then names the failed view, for
    // example R.id.permissionDetail if only that one is missing.
    missingId: {
      id = R.id.acceptButton;
      Button acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.permissionDetail;
      TextView permissionDetail = ViewBindings.findChildViewById(rootView, id);
      if (permissionDetail == null) {
        break missingId;
      }

      id = R.id.permissionName;
      TextView permissionName = ViewBindings.findChildViewById(rootView, id);
      if (permissionName == null) {
        break missingId;
      }

      // The constructor is reached only with all three children non-null, matching the @NonNull
      // fields.
      return new PermissionsFragmentBinding((LinearLayout) rootView, acceptButton, permissionDetail,
          permissionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
