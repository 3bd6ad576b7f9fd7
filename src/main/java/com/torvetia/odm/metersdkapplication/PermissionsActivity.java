package com.torvetia.odm.metersdkapplication;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torvetia.meter.ITAMHeartbeatUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.ui.fragments.AppUsageFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.CongratulationsFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.DisclaimerFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.NotificationAccessFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.PermissionsFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.VpnFragment;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.Vpn;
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
        Vpn vpn = MeterSdk.getVpn();
        if (!permissionsUtility.isDisclaimerAccepted(this)) {
            show(new DisclaimerFragment());
        } else if (!permissionsUtility.isAppUsagePermitted(this)
                && !params.getBoolPref(this, "app_usage_accepted_at_initial_setup", false)) {
            show(new AppUsageFragment());
        } else if (!permissionsUtility.areAllPermissionGranted(this)) {
            showPermissions();
        } else if (MeterSdk.isDeviceNotificationListenerServiceCapable(this)
                && !permissionsUtility.isNotificationListenerServiceEnabled(this, MeterNotificationListenerService.class.getName())
                && !params.getBoolPref(this, "notification_access_accepted_at_initial_setup", false)) {
            show(new NotificationAccessFragment());
        } else if (!vpnAsked && vpn != null && vpn.isEnabled() && !MeterSdk.getVpnStatus().isConnected()) {
            show(new VpnFragment());
        } else if (!params.getBoolPref(this, "congrats_msg_accepted_at_initial_setup", false)) {
            show(new CongratulationsFragment());
        } else {
            FDL.d(LOG_TAG, "onboarding done");
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Shows the step unless it is already shown. The permissions step is a framework fragment, so
     * it is taken out of the container first.
     */
    private void show(Fragment fragment) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current == null || current.getClass() != fragment.getClass()) {
            FDL.d(LOG_TAG, "show: " + fragment.getClass().getSimpleName());
            removePermissions();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        }
    }

    /**
     * The permissions step (a framework fragment) in place of the other steps; when it is shown
     * already, it asks for the next permission itself.
     */
    private void showPermissions() {
        if (!(getFragmentManager().findFragmentById(R.id.fragment_container) instanceof PermissionsFragment)) {
            FDL.d(LOG_TAG, "show: " + PermissionsFragment.class.getSimpleName());
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (current != null) {
                getSupportFragmentManager().beginTransaction().remove(current).commitNow();
            }
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, new PermissionsFragment()).commitNow();
        }
    }

    private void removePermissions() {
        android.app.Fragment permissions = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (permissions != null) {
            getFragmentManager().beginTransaction().remove(permissions).commitNow();
        }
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
        ITAMHeartbeatUtil.getInstance().sendITAMHeartbeat(this, ITAMHeartbeatUtil.EMMHeartbeatReason.NLS_PERMISSION);
    }

    /**
     * When consent is needed, Vpn.connect has started the system's consent screen for a result
     * (Vpn.REQUEST_USER_ACCEPT), which onActivityResult passes on.
     */
    @Override
    public void onVpnAccepted() {
        vpnAsked = true;
        ITAMHeartbeatUtil.getInstance().sendITAMHeartbeat(this, ITAMHeartbeatUtil.EMMHeartbeatReason.VPN_PERMISSION);
        if (MeterSdk.getVpn().connect(this) == null) {
            showNextStep();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Vpn.REQUEST_USER_ACCEPT) {
            MeterSdk.getVpn().onUserAccepted(resultCode == RESULT_OK);
        }
    }

    @Override
    public void onSetupFinished() {
        params.putBoolPref(this, "congrats_msg_accepted_at_initial_setup", true);
        showNextStep();
    }
}
