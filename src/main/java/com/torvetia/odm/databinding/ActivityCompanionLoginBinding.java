package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

/**
 * Binds activity_companion_login: the panelist id and password fields and the login button.
 */
public final class ActivityCompanionLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonLogin;

  @NonNull
  public final EditText editTextPanelistID;

  @NonNull
  public final EditText editTextTextPassword;

  private ActivityCompanionLoginBinding(@NonNull LinearLayout rootView, @NonNull Button buttonLogin,
      @NonNull EditText editTextPanelistID, @NonNull EditText editTextTextPassword) {
    this.rootView = rootView;
    this.buttonLogin = buttonLogin;
    this.editTextPanelistID = editTextPanelistID;
    this.editTextTextPassword = editTextTextPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCompanionLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompanionLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_companion_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCompanionLoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonLogin;
      Button buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.editTextPanelistID;
      EditText editTextPanelistID = ViewBindings.findChildViewById(rootView, id);
      if (editTextPanelistID == null) {
        break missingId;
      }

      id = R.id.editTextTextPassword;
      EditText editTextTextPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextTextPassword == null) {
        break missingId;
      }

      return new ActivityCompanionLoginBinding((LinearLayout) rootView, buttonLogin,
          editTextPanelistID, editTextTextPassword);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
