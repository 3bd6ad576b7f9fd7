/*
 * Binds the notification_access_fragment layout: inflate builds the view tree, and bind looks up
 * ten required children by id. bind stops at the first child that is absent and throws with that
 * id's resource name. The resulting object holds the root LinearLayout plus typed references to
 * the button row, the next button, title and steps texts, and two warning title/text pairs, all
 * fixed for the binding's life.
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

/**
 * Instances come only from bind, since the constructor is private, so every field is non-null once
 * a binding exists.
 */
public final class NotificationAccessFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final TextView contentTitle;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final TextView notificationAccessStepsText;

  @NonNull
  public final TextView notificationAccessStepsTitle;

  @NonNull
  public final TextView notificationAccessTitleDetail;

  @NonNull
  public final TextView notificationAccessWarning1Text;

  @NonNull
  public final TextView notificationAccessWarning1Title;

  @NonNull
  public final TextView notificationAccessWarning2Text;

  @NonNull
  public final TextView notificationAccessWarning2Title;

  private NotificationAccessFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonLayout, @NonNull TextView contentTitle, @NonNull Button nextButton,
      @NonNull TextView notificationAccessStepsText,
      @NonNull TextView notificationAccessStepsTitle,
      @NonNull TextView notificationAccessTitleDetail,
      @NonNull TextView notificationAccessWarning1Text,
      @NonNull TextView notificationAccessWarning1Title,
      @NonNull TextView notificationAccessWarning2Text,
      @NonNull TextView notificationAccessWarning2Title) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.contentTitle = contentTitle;
    this.nextButton = nextButton;
    this.notificationAccessStepsText = notificationAccessStepsText;
    this.notificationAccessStepsTitle = notificationAccessStepsTitle;
    this.notificationAccessTitleDetail = notificationAccessTitleDetail;
    this.notificationAccessWarning1Text = notificationAccessWarning1Text;
    this.notificationAccessWarning1Title = notificationAccessWarning1Title;
    this.notificationAccessWarning2Text = notificationAccessWarning2Text;
    this.notificationAccessWarning2Title = notificationAccessWarning2Title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationAccessFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationAccessFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so the inflater never attaches the view itself. The
    // optional addView below is the only attach, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_access_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationAccessFragmentBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still holds the id of
    // the view whose lookup failed.
    int id;
    // Each break leaves this block with id set to the first missing view, and reaching the return
    // means all ten were found. Lookup order decides which id is reported when several are absent:
    // if both nextButton and contentTitle are missing, contentTitle is named.
    missingId: {
      id = R.id.buttonLayout;
      // findChildViewById searches rootView's descendants and returns null when nothing matches. A
      // view of another type under the same id raises ClassCastException at this assignment
      // instead.
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.contentTitle;
      TextView contentTitle = ViewBindings.findChildViewById(rootView, id);
      if (contentTitle == null) {
        break missingId;
      }

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.notificationAccessStepsText;
      TextView notificationAccessStepsText = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessStepsText == null) {
        break missingId;
      }

      id = R.id.notificationAccessStepsTitle;
      TextView notificationAccessStepsTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessStepsTitle == null) {
        break missingId;
      }

      id = R.id.notificationAccessTitleDetail;
      TextView notificationAccessTitleDetail = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessTitleDetail == null) {
        break missingId;
      }

      id = R.id.notificationAccessWarning1Text;
      TextView notificationAccessWarning1Text = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessWarning1Text == null) {
        break missingId;
      }

      id = R.id.notificationAccessWarning1Title;
      TextView notificationAccessWarning1Title = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessWarning1Title == null) {
        break missingId;
      }

      id = R.id.notificationAccessWarning2Text;
      TextView notificationAccessWarning2Text = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessWarning2Text == null) {
        break missingId;
      }

      id = R.id.notificationAccessWarning2Title;
      TextView notificationAccessWarning2Title = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessWarning2Title == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose top element is another type fails here
      // even after every child was found.
      return new NotificationAccessFragmentBinding((LinearLayout) rootView, buttonLayout,
          contentTitle, nextButton, notificationAccessStepsText, notificationAccessStepsTitle,
          notificationAccessTitleDetail, notificationAccessWarning1Text,
          notificationAccessWarning1Title, notificationAccessWarning2Text,
          notificationAccessWarning2Title);
    }
    // getResourceName gives the full package:type/entry form, so a missing nextButton yields a
    // message ending in id/nextButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
