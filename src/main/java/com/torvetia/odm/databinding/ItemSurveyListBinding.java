/*
 * Binds the layout given by R.layout.item_survey_list, whose root is a CardView, to typed fields
 * for that card and its four child views. inflate creates the tree and passes it to bind. bind
 * takes the card from the root itself, then checks the four children in order and fails with a
 * NullPointerException naming the first one missing.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class ItemSurveyListBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView cardSurvey;

  @NonNull
  public final ImageView ivRightArrow;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvSurveyName;

  @NonNull
  public final TextView tvTokens;

  private ItemSurveyListBinding(@NonNull CardView rootView, @NonNull CardView cardSurvey,
      @NonNull ImageView ivRightArrow, @NonNull TextView tvPoints, @NonNull TextView tvSurveyName,
      @NonNull TextView tvTokens) {
    this.rootView = rootView;
    this.cardSurvey = cardSurvey;
    this.ivRightArrow = ivRightArrow;
    this.tvPoints = tvPoints;
    this.tvSurveyName = tvSurveyName;
    this.tvTokens = tvTokens;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSurveyListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSurveyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the inflated card rather than parent, which is
    // what bind expects to cast.
    View root = inflater.inflate(R.layout.item_survey_list, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSurveyListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // findChildViewById looks only below rootView, so the card that is the root is taken by
      // casting instead; cardSurvey and rootView are therefore the same object.
      CardView cardSurvey = (CardView) rootView;

      id = R.id.ivRightArrow;
      ImageView ivRightArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivRightArrow == null) {
        break missingId;
      }

      id = R.id.tvPoints;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tvSurveyName;
      TextView tvSurveyName = ViewBindings.findChildViewById(rootView, id);
      if (tvSurveyName == null) {
        break missingId;
      }

      id = R.id.tvTokens;
      TextView tvTokens = ViewBindings.findChildViewById(rootView, id);
      if (tvTokens == null) {
        break missingId;
      }

      // The first two arguments are the same view, so getRoot() and cardSurvey return identical
      // references.
      return new ItemSurveyListBinding((CardView) rootView, cardSurvey, ivRightArrow, tvPoints,
          tvSurveyName, tvTokens);
    }
    // id still holds the lookup that broke out; for example, it is R.id.tvTokens when that is the
    // only absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
