/*
 * Binds the ten child views of the app usage fragment layout to final public fields under a
 * LinearLayout root: titles, step and warning texts, a button row and a next button. Callers reach
 * it through inflate, which inflates the layout and forwards the root to bind, or they call bind
 * directly on a view inflated elsewhere. bind resolves every ID before construction, so an
 * instance never holds a null field; a missing view aborts with an exception instead.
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

public final class AppUsageFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appUsageStepsText;

  @NonNull
  public final TextView appUsageStepsTitle;

  @NonNull
  public final TextView appUsageTitleDetail;

  @NonNull
  public final TextView appUsageWarning1Text;

  @NonNull
  public final TextView appUsageWarning1Title;

  @NonNull
  public final TextView appUsageWarning2Text;

  @NonNull
  public final TextView appUsageWarning2Title;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final TextView contentTitle;

  @NonNull
  public final Button nextButton;

  private AppUsageFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView appUsageStepsText, @NonNull TextView appUsageStepsTitle,
      @NonNull TextView appUsageTitleDetail, @NonNull TextView appUsageWarning1Text,
      @NonNull TextView appUsageWarning1Title, @NonNull TextView appUsageWarning2Text,
      @NonNull TextView appUsageWarning2Title, @NonNull LinearLayout buttonLayout,
      @NonNull TextView contentTitle, @NonNull Button nextButton) {
    this.rootView = rootView;
    this.appUsageStepsText = appUsageStepsText;
    this.appUsageStepsTitle = appUsageStepsTitle;
    this.appUsageTitleDetail = appUsageTitleDetail;
    this.appUsageWarning1Text = appUsageWarning1Text;
    this.appUsageWarning1Title = appUsageWarning1Title;
    this.appUsageWarning2Text = appUsageWarning2Text;
    this.appUsageWarning2Title = appUsageWarning2Title;
    this.buttonLayout = buttonLayout;
    this.contentTitle = contentTitle;
    this.nextButton = nextButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppUsageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates without a parent, so the root gets no layout parameters
    // from a container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppUsageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while declining to attach still lets the inflater build layout parameters
    // for the root from the parent's type; addView below does the actual attach, so the returned
    // view is the root, not the parent.
    View root = inflater.inflate(R.layout.app_usage_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppUsageFragmentBinding bind(@NonNull View rootView) {
    // Stops at the first missing required view and reports its ID.
    int id;
    // The labeled block acts as a single exit: any failed lookup breaks out to the code after it,
    // skipping the constructor call.
    missingId: {
      // Lookups run in field order and stop at the first miss; if both appUsageWarning1Text and
      // nextButton were absent, only appUsageWarning1Text would be reported, because id holds its
      // value at the break.
      id = R.id.appUsageStepsText;
      TextView appUsageStepsText = ViewBindings.findChildViewById(rootView, id);
      if (appUsageStepsText == null) {
        break missingId;
      }

      id = R.id.appUsageStepsTitle;
      TextView appUsageStepsTitle = ViewBindings.findChildViewById(rootView, id);
      if (appUsageStepsTitle == null) {
        break missingId;
      }

      id = R.id.appUsageTitleDetail;
      TextView appUsageTitleDetail = ViewBindings.findChildViewById(rootView, id);
      if (appUsageTitleDetail == null) {
        break missingId;
      }

      id = R.id.appUsageWarning1Text;
      TextView appUsageWarning1Text = ViewBindings.findChildViewById(rootView, id);
      if (appUsageWarning1Text == null) {
        break missingId;
      }

      id = R.id.appUsageWarning1Title;
      TextView appUsageWarning1Title = ViewBindings.findChildViewById(rootView, id);
      if (appUsageWarning1Title == null) {
        break missingId;
      }

      id = R.id.appUsageWarning2Text;
      TextView appUsageWarning2Text = ViewBindings.findChildViewById(rootView, id);
      if (appUsageWarning2Text == null) {
        break missingId;
      }

      id = R.id.appUsageWarning2Title;
      TextView appUsageWarning2Title = ViewBindings.findChildViewById(rootView, id);
      if (appUsageWarning2Title == null) {
        break missingId;
      }

      id = R.id.buttonLayout;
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

      // Reaching this line means all ten lookups succeeded; the root cast requires a LinearLayout
      // at the top of the layout.
      return new AppUsageFragmentBinding((LinearLayout) rootView, appUsageStepsText,
          appUsageStepsTitle, appUsageTitleDetail, appUsageWarning1Text, appUsageWarning1Title,
          appUsageWarning2Text, appUsageWarning2Title, buttonLayout, contentTitle, nextButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled as a NullPointerException carrying the resource name rather than
    // by returning null, so callers of bind never receive a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
