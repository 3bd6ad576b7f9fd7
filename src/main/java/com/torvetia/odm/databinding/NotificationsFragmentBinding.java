/*
 * Binds the notifications_fragment layout: a LinearLayout root with a title TextView, an
 * empty-state TextView and a RecyclerView, all required. inflate creates the tree, and bind
 * resolves the three ids in order, throwing a NullPointerException that names the first one not
 * found.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

/**
 * The binding holds references only; it sets no adapter and does not toggle visibility, so the
 * code using it decides whether recyclerView or notificationsEmptyView is shown.
 */
public final class NotificationsFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notificationsEmptyView;

  @NonNull
  public final TextView notificationsTitle;

  @NonNull
  public final RecyclerView recyclerView;

  private NotificationsFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notificationsEmptyView, @NonNull TextView notificationsTitle,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.notificationsEmptyView = notificationsEmptyView;
    this.notificationsTitle = notificationsTitle;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notifications_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationsFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.notifications_empty_view;
      TextView notificationsEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (notificationsEmptyView == null) {
        break missingId;
      }

      id = R.id.notifications_title;
      TextView notificationsTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationsTitle == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      // The target type is the androidx RecyclerView, so any other view type under recycler_view
      // fails this assignment with ClassCastException.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root cast requires the layout's top element to be a LinearLayout.
      return new NotificationsFragmentBinding((LinearLayout) rootView, notificationsEmptyView,
          notificationsTitle, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message uses the full resource name, for example ending in id/recycler_view when only
    // the list is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
