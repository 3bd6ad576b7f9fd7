package com.torvetia.odm.metersdkapplication;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.ui.fragments.AppUsageFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.CongratulationsFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.DisclaimerFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.NotificationAccessFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.PermissionsFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.VpnFragment;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.session.MeterNotificationListenerService;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * The onboarding (started for result, request code 3): it shows the first step that is not done,
 * in the order disclaimer, app usage, runtime permissions, notification access, VPN and
 * congratulations, and finishes with RESULT_OK once all are done.
 */
public class PermissionsActivity extends FragmentActivity implements DisclaimerFragment.OnDisclaimerAcceptedListener,
        PermissionsFragment.OnPermissionsAcceptedListener, NotificationAccessFragment.OnNotificationAccessAcceptedListener,
        VpnFragment.OnVpnAcceptedListener, CongratulationsFragment.OnSetupFinishedListener {
    private static final String LOG_TAG = "NMS:PermissionsActivity";
    private static final int VPN_REQUEST_CODE = 1;

    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private boolean vpnAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showNextStep();
    }

    private void showNextStep() {
        if (!permissionsUtility.isDisclaimerAccepted(this)) {
            show(new DisclaimerFragment());
        } else if (!permissionsUtility.isAppUsagePermitted(this)) {
            show(new AppUsageFragment());
        } else if (!permissionsUtility.isAllPermissionsOn(this)) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, new PermissionsFragment()).commit();
        } else if (MeterSdk.isDeviceNotificationListenerServiceCapable(this)
                && !permissionsUtility.isNotificationListenerServiceEnabled(this, MeterNotificationListenerService.class.getName())) {
            show(new NotificationAccessFragment());
        } else if (!vpnAsked && MeterSdk.getVpn() != null && !MeterSdk.getVpnStatus().isConnected()) {
            show(new VpnFragment());
        } else if (!params.getBoolPref(this, "congrats_msg_accepted_at_initial_setup", false)) {
            show(new CongratulationsFragment());
        } else {
            FDL.d(LOG_TAG, "onboarding done");
            setResult(RESULT_OK);
            finish();
        }
    }

    private void show(Fragment fragment) {
        FDL.d(LOG_TAG, "show: " + fragment.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
    }

    @Override
    public void onDisclaimerAccepted() {
        permissionsUtility.setDisclaimerAccepted(this, true);
        showNextStep();
    }

    @Override
    public void onPermissionsAccepted() {
        showNextStep();
    }

    @Override
    public void onPermissionForeverDenied() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNotificationAccessAccepted() {
        FDL.d(LOG_TAG, "onNotificationAccessAccepted");
    }

    @Override
    public void onVpnAccepted() {
        vpnAsked = true;
        if (MeterSdk.getVpn().connect(this) == null) {
            showNextStep();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_REQUEST_CODE) {
            MeterSdk.getVpn().onUserAccepted(resultCode == RESULT_OK);
        }
    }

    @Override
    public void onSetupFinished() {
        params.putBoolPref(this, "congrats_msg_accepted_at_initial_setup", true);
        showNextStep();
    }
}
