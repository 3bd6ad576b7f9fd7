/*
 * Holds typed references to the main layout's ConstraintLayout root and 31 named descendants:
 * buttons, switches, a checkbox, text and image views, a scroll view and the LinearLayouts that
 * group them. inflate builds the view tree and hands it to bind. bind resolves every id in turn,
 * stops at the first one that is absent, and otherwise passes all views positionally to the
 * private constructor. All fields are final and set only there, so a returned object never has a
 * null field, and callers read the views directly instead of searching the tree again.
 */
package com.torvetia.odm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvetia.odm.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as a ConstraintLayout
   * rather than a plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field holds the descendant whose layout id has the same name; bind fills it
   * once, and it is never reassigned afterwards.
   */
  @NonNull
  public final Button buttonEulaUpdate;

  @NonNull
  public final Button buttonOff;

  @NonNull
  public final Button buttonOn;

  @NonNull
  public final Button buttonReg;

  @NonNull
  public final Button buttonReset;

  @NonNull
  public final Button buttonSilentOff;

  @NonNull
  public final Button buttonSilentOn;

  @NonNull
  public final Button buttonUnreg;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final LinearLayout buttonsStatesLayout0;

  @NonNull
  public final LinearLayout buttonsStatesLayout1;

  @NonNull
  public final LinearLayout buttonsStatesLayout2;

  /**
   * The view at this id must be a CheckBox or a subclass, because the typed assignment in bind
   * throws ClassCastException for any other widget class.
   */
  @NonNull
  public final CheckBox checkboxDeEula;

  /**
   * deviceInfoText and textDeviceInfo are two separate ids, and bind requires both; dropping
   * either one from the layout makes bind throw.
   */
  @NonNull
  public final TextView deviceInfoText;

  @NonNull
  public final LinearLayout eulaButtonsLayout;

  @NonNull
  public final Button getFdlButton;

  @NonNull
  public final Button getJsonButton;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final TextView logcatView;

  @NonNull
  public final ScrollView scrollView1;

  @NonNull
  public final Button sendDBButton;

  /**
   * The switch fields use android.widget.Switch, so the views at these ids must be that class or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final Switch switchAgrMode;

  @NonNull
  public final Switch switchBusinessUnit;

  @NonNull
  public final Switch switchConnectVpn;

  @NonNull
  public final LinearLayout switchLayout;

  @NonNull
  public final Switch switchRoaming;

  @NonNull
  public final Switch switchShowPopup;

  @NonNull
  public final TextView textDeviceInfo;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final Button viewLogButton;

  @NonNull
  public final TextView vpnStatus;

  /**
   * Arguments are matched by position and many share a type, so this order must match the call in
   * bind exactly; swapping two Button parameters would still compile but would wire the wrong
   * views to the fields.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonEulaUpdate,
      @NonNull Button buttonOff, @NonNull Button buttonOn, @NonNull Button buttonReg,
      @NonNull Button buttonReset, @NonNull Button buttonSilentOff, @NonNull Button buttonSilentOn,
      @NonNull Button buttonUnreg, @NonNull LinearLayout buttonsLayout,
      @NonNull LinearLayout buttonsStatesLayout0, @NonNull LinearLayout buttonsStatesLayout1,
      @NonNull LinearLayout buttonsStatesLayout2, @NonNull CheckBox checkboxDeEula,
      @NonNull TextView deviceInfoText, @NonNull LinearLayout eulaButtonsLayout,
      @NonNull Button getFdlButton, @NonNull Button getJsonButton, @NonNull ImageView imageLogo,
      @NonNull TextView logcatView, @NonNull ScrollView scrollView1, @NonNull Button sendDBButton,
      @NonNull Switch switchAgrMode, @NonNull Switch switchBusinessUnit,
      @NonNull Switch switchConnectVpn, @NonNull LinearLayout switchLayout,
      @NonNull Switch switchRoaming, @NonNull Switch switchShowPopup,
      @NonNull TextView textDeviceInfo, @NonNull TextView textTitle, @NonNull Button viewLogButton,
      @NonNull TextView vpnStatus) {
    this.rootView = rootView;
    this.buttonEulaUpdate = buttonEulaUpdate;
    this.buttonOff = buttonOff;
    this.buttonOn = buttonOn;
    this.buttonReg = buttonReg;
    this.buttonReset = buttonReset;
    this.buttonSilentOff = buttonSilentOff;
    this.buttonSilentOn = buttonSilentOn;
    this.buttonUnreg = buttonUnreg;
    this.buttonsLayout = buttonsLayout;
    this.buttonsStatesLayout0 = buttonsStatesLayout0;
    this.buttonsStatesLayout1 = buttonsStatesLayout1;
    this.buttonsStatesLayout2 = buttonsStatesLayout2;
    this.checkboxDeEula = checkboxDeEula;
    this.deviceInfoText = deviceInfoText;
    this.eulaButtonsLayout = eulaButtonsLayout;
    this.getFdlButton = getFdlButton;
    this.getJsonButton = getJsonButton;
    this.imageLogo = imageLogo;
    this.logcatView = logcatView;
    this.scrollView1 = scrollView1;
    this.sendDBButton = sendDBButton;
    this.switchAgrMode = switchAgrMode;
    this.switchBusinessUnit = switchBusinessUnit;
    this.switchConnectVpn = switchConnectVpn;
    this.switchLayout = switchLayout;
    this.switchRoaming = switchRoaming;
    this.switchShowPopup = switchShowPopup;
    this.textDeviceInfo = textDeviceInfo;
    this.textTitle = textTitle;
    this.viewLogButton = viewLogButton;
    this.vpnStatus = vpnStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's own
    // layout_ attributes have no effect until it is added to some container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; attaching happens by hand just below, so attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id is updated before every lookup so that, after any break, it still holds the id whose
    // lookup returned null.
    int id;
    // The labeled block gives all 31 checks a single exit: each failing lookup jumps past the
    // return to the shared throw below.
    missingId: {
      id = R.id.buttonEulaUpdate;
      // findChildViewById searches beneath rootView, and its result is cast to the declared type;
      // a view of another class at this id throws ClassCastException rather than breaking out of
      // the block.
      Button buttonEulaUpdate = ViewBindings.findChildViewById(rootView, id);
      if (buttonEulaUpdate == null) {
        break missingId;
      }

      id = R.id.buttonOff;
      Button buttonOff = ViewBindings.findChildViewById(rootView, id);
      if (buttonOff == null) {
        break missingId;
      }

      id = R.id.buttonOn;
      Button buttonOn = ViewBindings.findChildViewById(rootView, id);
      if (buttonOn == null) {
        break missingId;
      }

      id = R.id.buttonReg;
      Button buttonReg = ViewBindings.findChildViewById(rootView, id);
      if (buttonReg == null) {
        break missingId;
      }

      id = R.id.buttonReset;
      Button buttonReset = ViewBindings.findChildViewById(rootView, id);
      if (buttonReset == null) {
        break missingId;
      }

      id = R.id.buttonSilentOff;
      Button buttonSilentOff = ViewBindings.findChildViewById(rootView, id);
      if (buttonSilentOff == null) {
        break missingId;
      }

      id = R.id.buttonSilentOn;
      Button buttonSilentOn = ViewBindings.findChildViewById(rootView, id);
      if (buttonSilentOn == null) {
        break missingId;
      }

      id = R.id.buttonUnreg;
      Button buttonUnreg = ViewBindings.findChildViewById(rootView, id);
      if (buttonUnreg == null) {
        break missingId;
      }

      // The grouping LinearLayouts are checked like the leaf widgets, so the layout must keep
      // these container ids even if nothing else refers to them.
      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.buttonsStatesLayout0;
      LinearLayout buttonsStatesLayout0 = ViewBindings.findChildViewById(rootView, id);
      if (buttonsStatesLayout0 == null) {
        break missingId;
      }

      id = R.id.buttonsStatesLayout1;
      LinearLayout buttonsStatesLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (buttonsStatesLayout1 == null) {
        break missingId;
      }

      id = R.id.buttonsStatesLayout2;
      LinearLayout buttonsStatesLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonsStatesLayout2 == null) {
        break missingId;
      }

      id = R.id.checkboxDeEula;
      CheckBox checkboxDeEula = ViewBindings.findChildViewById(rootView, id);
      if (checkboxDeEula == null) {
        break missingId;
      }

      id = R.id.deviceInfoText;
      TextView deviceInfoText = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoText == null) {
        break missingId;
      }

      id = R.id.eulaButtonsLayout;
      LinearLayout eulaButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (eulaButtonsLayout == null) {
        break missingId;
      }

      id = R.id.getFdlButton;
      Button getFdlButton = ViewBindings.findChildViewById(rootView, id);
      if (getFdlButton == null) {
        break missingId;
      }

      id = R.id.getJsonButton;
      Button getJsonButton = ViewBindings.findChildViewById(rootView, id);
      if (getJsonButton == null) {
        break missingId;
      }

      id = R.id.imageLogo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.logcatView;
      TextView logcatView = ViewBindings.findChildViewById(rootView, id);
      if (logcatView == null) {
        break missingId;
      }

      id = R.id.scrollView1;
      // The scroll view is required too; if the layout is restructured and this id is removed,
      // bind fails even though no other field depends on it.
      ScrollView scrollView1 = ViewBindings.findChildViewById(rootView, id);
      if (scrollView1 == null) {
        break missingId;
      }

      id = R.id.sendDBButton;
      Button sendDBButton = ViewBindings.findChildViewById(rootView, id);
      if (sendDBButton == null) {
        break missingId;
      }

      id = R.id.switchAgrMode;
      Switch switchAgrMode = ViewBindings.findChildViewById(rootView, id);
      if (switchAgrMode == null) {
        break missingId;
      }

      id = R.id.switchBusinessUnit;
      Switch switchBusinessUnit = ViewBindings.findChildViewById(rootView, id);
      if (switchBusinessUnit == null) {
        break missingId;
      }

      id = R.id.switchConnectVpn;
      Switch switchConnectVpn = ViewBindings.findChildViewById(rootView, id);
      if (switchConnectVpn == null) {
        break missingId;
      }

      id = R.id.switchLayout;
      LinearLayout switchLayout = ViewBindings.findChildViewById(rootView, id);
      if (switchLayout == null) {
        break missingId;
      }

      id = R.id.switchRoaming;
      Switch switchRoaming = ViewBindings.findChildViewById(rootView, id);
      if (switchRoaming == null) {
        break missingId;
      }

      id = R.id.switchShowPopup;
      Switch switchShowPopup = ViewBindings.findChildViewById(rootView, id);
      if (switchShowPopup == null) {
        break missingId;
      }

      id = R.id.textDeviceInfo;
      TextView textDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceInfo == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.viewLogButton;
      Button viewLogButton = ViewBindings.findChildViewById(rootView, id);
      if (viewLogButton == null) {
        break missingId;
      }

      id = R.id.vpnStatus;
      TextView vpnStatus = ViewBindings.findChildViewById(rootView, id);
      if (vpnStatus == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top element is not a
      // ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, buttonEulaUpdate, buttonOff,
          buttonOn, buttonReg, buttonReset, buttonSilentOff, buttonSilentOn, buttonUnreg,
          buttonsLayout, buttonsStatesLayout0, buttonsStatesLayout1, buttonsStatesLayout2,
          checkboxDeEula, deviceInfoText, eulaButtonsLayout, getFdlButton, getJsonButton, imageLogo,
          logcatView, scrollView1, sendDBButton, switchAgrMode, switchBusinessUnit, switchConnectVpn,
          switchLayout, switchRoaming, switchShowPopup, textDeviceInfo, textTitle, viewLogButton,
          vpnStatus);
    }
    // Worked example: if the layout lacked vpnStatus, the first 30 lookups succeed, id stays at
    // R.id.vpnStatus, and getResourceName turns it into the full "package:id/vpnStatus" name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than a null being returned, so a layout mismatch
    // surfaces at bind time instead of at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
