/*
 * Binds the surveys screen layout: a title, a RecyclerView for the survey list and two
 * LinearLayout containers, one of them named for the empty state. inflate builds the views and
 * delegates to bind. bind resolves each child ID in turn and aborts on the first unresolved one
 * with a NullPointerException that names it.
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

public final class FragmentSurveysBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llEmptySurvey;

  @NonNull
  public final LinearLayout llSurveys;

  @NonNull
  public final RecyclerView rvSurveyList;

  @NonNull
  public final TextView tvSurveysTitle;

  /**
   * Reached only from bind, once all four children are non-null.
   */
  private FragmentSurveysBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llEmptySurvey, @NonNull LinearLayout llSurveys,
      @NonNull RecyclerView rvSurveyList, @NonNull TextView tvSurveysTitle) {
    this.rootView = rootView;
    this.llEmptySurvey = llEmptySurvey;
    this.llSurveys = llSurveys;
    this.rvSurveyList = rvSurveyList;
    this.tvSurveysTitle = tvSurveysTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSurveysBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSurveysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation; attaching is a separate addView
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_surveys, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSurveysBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.llEmptySurvey;
      LinearLayout llEmptySurvey = ViewBindings.findChildViewById(rootView, id);
      if (llEmptySurvey == null) {
        break missingId;
      }

      id = R.id.llSurveys;
      LinearLayout llSurveys = ViewBindings.findChildViewById(rootView, id);
      if (llSurveys == null) {
        break missingId;
      }

      id = R.id.rvSurveyList;
      RecyclerView rvSurveyList = ViewBindings.findChildViewById(rootView, id);
      if (rvSurveyList == null) {
        break missingId;
      }

      // The layout ID is tv_surveys_title, while the field keeps the camelCase name
      // tvSurveysTitle.
      id = R.id.tv_surveys_title;
      TextView tvSurveysTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSurveysTitle == null) {
        break missingId;
      }

      return new FragmentSurveysBinding((LinearLayout) rootView, llEmptySurvey, llSurveys,
          rvSurveyList, tvSurveysTitle);
    }
    // Reports the missing view by resource name. For example, when only the title lookup failed,
    // the message ends in id/tv_surveys_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
