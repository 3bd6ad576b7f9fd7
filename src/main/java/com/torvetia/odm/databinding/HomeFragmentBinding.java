/*
 * Holds typed references to the views of the layout given by R.layout.home_fragment, so callers
 * can reach them without repeated lookups. inflate builds the view tree, optionally adds it to a
 * parent, and hands the root to bind. bind finds each of the nineteen child views by id in a fixed
 * order and passes them, with the root cast to LinearLayout, to the private constructor. A missing
 * child stops the lookups and surfaces as a NullPointerException naming that id, so a binding is
 * never built with a null field.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

/**
 * Every view reference is final and set once in the constructor, so an instance stays tied to the
 * one tree it was bound to; inflating again yields a new instance with new views.
 */
public final class HomeFragmentBinding implements ViewBinding {
  /**
   * The top of the bound tree, kept private and reached only through getRoot, which is what the
   * ViewBinding interface exposes to callers.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final LinearLayout actionContent;

  @NonNull
  public final TextView actionLabel;

  @NonNull
  public final TextView actionText;

  @NonNull
  public final Button buttonStatusDebug;

  @NonNull
  public final TextView pointsLabelString;

  @NonNull
  public final TextView pointsString;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout rewardContent;

  @NonNull
  public final TextView stateLabelString;

  @NonNull
  public final TextView stateLabelText;

  @NonNull
  public final LinearLayout statusContent;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusTitle;

  @NonNull
  public final LinearLayout surveyContent;

  @NonNull
  public final LinearLayout timeStamp;

  @NonNull
  public final TextView timeStampLabel;

  @NonNull
  public final TextView timeStampText;

  @NonNull
  public final TextView tokenLabelString;

  /**
   * Private, so bind is the only caller and every argument has already passed its null check
   * before arriving here.
   */
  private HomeFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button actionButton,
      @NonNull LinearLayout actionContent, @NonNull TextView actionLabel,
      @NonNull TextView actionText, @NonNull Button buttonStatusDebug,
      @NonNull TextView pointsLabelString, @NonNull TextView pointsString,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout rewardContent,
      @NonNull TextView stateLabelString, @NonNull TextView stateLabelText,
      @NonNull LinearLayout statusContent, @NonNull ImageView statusIcon,
      @NonNull TextView statusTitle, @NonNull LinearLayout surveyContent,
      @NonNull LinearLayout timeStamp, @NonNull TextView timeStampLabel,
      @NonNull TextView timeStampText, @NonNull TextView tokenLabelString) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.actionContent = actionContent;
    this.actionLabel = actionLabel;
    this.actionText = actionText;
    this.buttonStatusDebug = buttonStatusDebug;
    this.pointsLabelString = pointsLabelString;
    this.pointsString = pointsString;
    this.progressBar = progressBar;
    this.rewardContent = rewardContent;
    this.stateLabelString = stateLabelString;
    this.stateLabelText = stateLabelText;
    this.statusContent = statusContent;
    this.statusIcon = statusIcon;
    this.statusTitle = statusTitle;
    this.surveyContent = surveyContent;
    this.timeStamp = timeStamp;
    this.timeStampLabel = timeStampLabel;
    this.timeStampText = timeStampText;
    this.tokenLabelString = tokenLabelString;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view that bind received, not a copy, so changes made through it show in
    // the bound tree.
    return rootView;
  }

  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not resolved against any container and the view
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because with true inflate would return parent
    // instead of the inflated root; attaching is done by addView below, so bind always gets the
    // layout's own root.
    View root = inflater.inflate(R.layout.home_fragment, parent, false);
    // If attachToParent is true while parent is null, the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookup and validation live only in bind, so views inflated elsewhere go through the same
    // checks.
    return bind(root);
  }

  @NonNull
  public static HomeFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labeled block is a single failure exit: any break skips the return and falls to the
    // error path, with id still holding the lookup that failed.
    missingId: {
      id = R.id.actionButton;
      // findChildViewById searches below rootView; if the view it finds with this id is not a
      // Button, this assignment throws ClassCastException rather than taking the missing-view
      // path.
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.actionContent;
      LinearLayout actionContent = ViewBindings.findChildViewById(rootView, id);
      if (actionContent == null) {
        break missingId;
      }

      id = R.id.actionLabel;
      TextView actionLabel = ViewBindings.findChildViewById(rootView, id);
      if (actionLabel == null) {
        break missingId;
      }

      id = R.id.actionText;
      TextView actionText = ViewBindings.findChildViewById(rootView, id);
      if (actionText == null) {
        break missingId;
      }

      id = R.id.button_status_debug;
      Button buttonStatusDebug = ViewBindings.findChildViewById(rootView, id);
      if (buttonStatusDebug == null) {
        break missingId;
      }

      id = R.id.pointsLabelString;
      TextView pointsLabelString = ViewBindings.findChildViewById(rootView, id);
      if (pointsLabelString == null) {
        break missingId;
      }

      id = R.id.pointsString;
      TextView pointsString = ViewBindings.findChildViewById(rootView, id);
      if (pointsString == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rewardContent;
      LinearLayout rewardContent = ViewBindings.findChildViewById(rootView, id);
      if (rewardContent == null) {
        break missingId;
      }

      id = R.id.stateLabelString;
      TextView stateLabelString = ViewBindings.findChildViewById(rootView, id);
      if (stateLabelString == null) {
        break missingId;
      }

      id = R.id.stateLabelText;
      TextView stateLabelText = ViewBindings.findChildViewById(rootView, id);
      if (stateLabelText == null) {
        break missingId;
      }

      id = R.id.statusContent;
      LinearLayout statusContent = ViewBindings.findChildViewById(rootView, id);
      if (statusContent == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.statusTitle;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      id = R.id.surveyContent;
      LinearLayout surveyContent = ViewBindings.findChildViewById(rootView, id);
      if (surveyContent == null) {
        break missingId;
      }

      id = R.id.timeStamp;
      LinearLayout timeStamp = ViewBindings.findChildViewById(rootView, id);
      if (timeStamp == null) {
        break missingId;
      }

      id = R.id.timeStampLabel;
      TextView timeStampLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeStampLabel == null) {
        break missingId;
      }

      id = R.id.timeStampText;
      TextView timeStampText = ViewBindings.findChildViewById(rootView, id);
      if (timeStampText == null) {
        break missingId;
      }

      id = R.id.tokenLabelString;
      TextView tokenLabelString = ViewBindings.findChildViewById(rootView, id);
      if (tokenLabelString == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all nineteen lookups succeed, so a tree with
      // another root type throws ClassCastException at this point.
      return new HomeFragmentBinding((LinearLayout) rootView, actionButton, actionContent,
          actionLabel, actionText, buttonStatusDebug, pointsLabelString, pointsString, progressBar,
          rewardContent, stateLabelString, stateLabelText, statusContent, statusIcon, statusTitle,
          surveyContent, timeStamp, timeStampLabel, timeStampText, tokenLabelString);
    }
    // Reached only through a break. getResourceName turns the failing id into a name of the form
    // package:type/entry; for example, if only timeStamp is absent, the message ends in
    // id/timeStamp. The first absent view in lookup order is the one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
