/*
 * Exposes the gateway configuration screen's views. These are text fields for the broker, port,
 * timeout, gateway address and ID, household ID, network key and two application keys, plus
 * buttons for certificates, keys, gateway configuration and device enabling. inflate creates the
 * layout and passes it to bind, which looks up sixteen child IDs one after another and throws a
 * NullPointerException naming the first that is absent. The root LinearLayout is stored twice, as
 * the private root and as the public constraintLayout field, which bind takes from the root rather
 * than by ID lookup.
 */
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

public final class GwActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText appKey1;

  @NonNull
  public final EditText appKey2;

  @NonNull
  public final Button btClientCert;

  @NonNull
  public final Button btClientKey;

  @NonNull
  public final Button btGatewayConfig;

  @NonNull
  public final Button btRootCert;

  @NonNull
  public final Button btSetDeviceEnable;

  @NonNull
  public final Button config;

  /**
   * Refers to the same object as rootView, because bind assigns it from the root itself.
   */
  @NonNull
  public final LinearLayout constraintLayout;

  @NonNull
  public final LinearLayout devices;

  @NonNull
  public final EditText edBroker;

  @NonNull
  public final EditText edGatewayAddress;

  @NonNull
  public final EditText edGatewayId;

  @NonNull
  public final EditText edHouseholdId;

  @NonNull
  public final EditText edNetworkKey;

  @NonNull
  public final EditText edPort;

  @NonNull
  public final EditText edTimeout;

  /**
   * bind passes its arguments in field order and supplies the root for both rootView and
   * constraintLayout.
   */
  private GwActivityBinding(@NonNull LinearLayout rootView, @NonNull EditText appKey1,
      @NonNull EditText appKey2, @NonNull Button btClientCert, @NonNull Button btClientKey,
      @NonNull Button btGatewayConfig, @NonNull Button btRootCert,
      @NonNull Button btSetDeviceEnable, @NonNull Button config,
      @NonNull LinearLayout constraintLayout, @NonNull LinearLayout devices,
      @NonNull EditText edBroker, @NonNull EditText edGatewayAddress, @NonNull EditText edGatewayId,
      @NonNull EditText edHouseholdId, @NonNull EditText edNetworkKey, @NonNull EditText edPort,
      @NonNull EditText edTimeout) {
    this.rootView = rootView;
    this.appKey1 = appKey1;
    this.appKey2 = appKey2;
    this.btClientCert = btClientCert;
    this.btClientKey = btClientKey;
    this.btGatewayConfig = btGatewayConfig;
    this.btRootCert = btRootCert;
    this.btSetDeviceEnable = btSetDeviceEnable;
    this.config = config;
    this.constraintLayout = constraintLayout;
    this.devices = devices;
    this.edBroker = edBroker;
    this.edGatewayAddress = edGatewayAddress;
    this.edGatewayId = edGatewayId;
    this.edHouseholdId = edHouseholdId;
    this.edNetworkKey = edNetworkKey;
    this.edPort = edPort;
    this.edTimeout = edTimeout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GwActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GwActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation. With attachToParent true it must be
    // non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.gw_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GwActivityBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order, so if several views are absent the exception names the earliest.
    // For example, with both edPort and edTimeout gone it reports the edPort ID.
    missingId: {
      // The resource ID app_key_1 maps to the field appKey1, and app_key_2 maps to appKey2 by the
      // same snake_case to camelCase rule.
      id = R.id.app_key_1;
      EditText appKey1 = ViewBindings.findChildViewById(rootView, id);
      if (appKey1 == null) {
        break missingId;
      }

      id = R.id.app_key_2;
      EditText appKey2 = ViewBindings.findChildViewById(rootView, id);
      if (appKey2 == null) {
        break missingId;
      }

      id = R.id.btClientCert;
      Button btClientCert = ViewBindings.findChildViewById(rootView, id);
      if (btClientCert == null) {
        break missingId;
      }

      id = R.id.btClientKey;
      Button btClientKey = ViewBindings.findChildViewById(rootView, id);
      if (btClientKey == null) {
        break missingId;
      }

      id = R.id.btGatewayConfig;
      Button btGatewayConfig = ViewBindings.findChildViewById(rootView, id);
      if (btGatewayConfig == null) {
        break missingId;
      }

      id = R.id.btRootCert;
      Button btRootCert = ViewBindings.findChildViewById(rootView, id);
      if (btRootCert == null) {
        break missingId;
      }

      id = R.id.btSetDeviceEnable;
      Button btSetDeviceEnable = ViewBindings.findChildViewById(rootView, id);
      if (btSetDeviceEnable == null) {
        break missingId;
      }

      id = R.id.config;
      Button config = ViewBindings.findChildViewById(rootView, id);
      if (config == null) {
        break missingId;
      }

      // This step sets no id and cannot break, so any failure reported below still names a child
      // lookup. A root that is not a LinearLayout throws ClassCastException here instead.
      LinearLayout constraintLayout = (LinearLayout) rootView;

      // devices is a separate LinearLayout found inside the root, unlike constraintLayout.
      id = R.id.devices;
      LinearLayout devices = ViewBindings.findChildViewById(rootView, id);
      if (devices == null) {
        break missingId;
      }

      id = R.id.edBroker;
      EditText edBroker = ViewBindings.findChildViewById(rootView, id);
      if (edBroker == null) {
        break missingId;
      }

      id = R.id.edGatewayAddress;
      EditText edGatewayAddress = ViewBindings.findChildViewById(rootView, id);
      if (edGatewayAddress == null) {
        break missingId;
      }

      id = R.id.edGatewayId;
      EditText edGatewayId = ViewBindings.findChildViewById(rootView, id);
      if (edGatewayId == null) {
        break missingId;
      }

      id = R.id.edHouseholdId;
      EditText edHouseholdId = ViewBindings.findChildViewById(rootView, id);
      if (edHouseholdId == null) {
        break missingId;
      }

      id = R.id.edNetworkKey;
      EditText edNetworkKey = ViewBindings.findChildViewById(rootView, id);
      if (edNetworkKey == null) {
        break missingId;
      }

      id = R.id.edPort;
      EditText edPort = ViewBindings.findChildViewById(rootView, id);
      if (edPort == null) {
        break missingId;
      }

      id = R.id.edTimeout;
      EditText edTimeout = ViewBindings.findChildViewById(rootView, id);
      if (edTimeout == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned views, so every public field is non-null.
      return new GwActivityBinding((LinearLayout) rootView, appKey1, appKey2, btClientCert,
          btClientKey, btGatewayConfig, btRootCert, btSetDeviceEnable, config, constraintLayout,
          devices, edBroker, edGatewayAddress, edGatewayId, edHouseholdId, edNetworkKey, edPort,
          edTimeout);
    }
    // id still holds the ID of the failed lookup, which getResourceName turns into a readable
    // name, such as one ending in id/edTimeout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
