package com.torvetia.odm.metersdkapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.ui.fragments.FragmentBase;
import com.torvetia.odm.metersdkapplication.ui.fragments.HomeFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.NotificationsFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.SettingsFragment;
import com.torvetia.odm.metersdkapplication.ui.fragments.SurveysFragment;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.Vpn;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The main screen: Home, Surveys, Notifications and Settings under the bottom navigation
 * (main_new_ui). The extras target_screen (a FragmentType name), state (the meter engine state)
 * and status (a MeterUIInteractions.Status ordinal) pick the tab and fill Home; the status,
 * engine state and push notification broadcasts of the SDK keep the tabs up to date.
 */
public class NielsenMobileMeterActivity extends AppCompatActivity implements HomeFragment.OnVpnRequestedListener {
    private static final String LOG_TAG = "NMS:NielsenMobileMeterActivity";
    private static final int VPN_REQUEST_CODE = 1;

    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);
    private final HomeFragment homeFragment = new HomeFragment();
    private BottomNavigationView navigation;
    private Vpn.Status observedVpnStatus;

    /**
     * Home shows the VPN action while the VPN meter is on and its tunnel is not connected.
     */
    private final Vpn.Status.ChangeObserver vpnStatusObserver = vpnStatus -> runOnUiThread(() ->
            homeFragment.updateVpnStatus(vpnStatus.isEnabled() && !vpnStatus.isConnected(), homeFragment.isResumed()));

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            FDL.d(LOG_TAG, "onReceive - action: " + action);
            if ("com.torvetia.intent.ACTION_UPDATE_STATUS".equals(action)) {
                homeFragment.updateStatus(storedStatus(), homeFragment.isResumed());
            } else if ("com.torvetia.intent.ACTION_UPDATE_METER_ENGINE_STATE".equals(action)) {
                homeFragment.updateMeterEngineState(intent.getStringExtra("state"), homeFragment.isResumed());
            } else if ("com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS".equals(action)) {
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (current instanceof NotificationsFragment) {
                    ((NotificationsFragment) current).updateData();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FDL.d(LOG_TAG, "onCreate");
        setContentView(R.layout.main_new_ui);
        navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(item -> {
            showFragment(fragmentFor(item.getItemId()));
            return true;
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetia.intent.ACTION_UPDATE_STATUS");
        filter.addAction("com.torvetia.intent.ACTION_UPDATE_METER_ENGINE_STATE");
        filter.addAction("com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS");
        ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(this, meterSdkActivityReceiver, meterSdkActivityReceiver.getIntentFilter(),
                ContextCompat.RECEIVER_EXPORTED);
        observedVpnStatus = MeterSdk.getVpnStatus();
        if (observedVpnStatus != null) {
            observedVpnStatus.registerObserver(vpnStatusObserver);
            vpnStatusObserver.onVpnStatusChanged(observedVpnStatus);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(meterSdkActivityReceiver);
        if (observedVpnStatus != null) {
            observedVpnStatus.unregisterObserver(vpnStatusObserver);
            observedVpnStatus = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Opens the Surveys tab (Home's survey box).
     */
    public void switchToFragment() {
        navigation.setSelectedItemId(R.id.action_surveys);
    }

    @Override
    public void onVpnRequested() {
        Vpn vpn = MeterSdk.getVpn();
        if (vpn != null) {
            vpn.connect(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_REQUEST_CODE && MeterSdk.getVpn() != null) {
            MeterSdk.getVpn().onUserAccepted(resultCode == RESULT_OK);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("state")) {
            homeFragment.updateMeterEngineState(intent.getStringExtra("state"), false);
        }
        homeFragment.updateStatus(intent.hasExtra("status")
                ? MeterUIInteractions.Status.convert(intent.getIntExtra("status", 0)) : storedStatus(), false);
        String target = intent.getStringExtra("target_screen");
        FragmentBase.FragmentType type = FragmentBase.FragmentType.HOME_SCREEN;
        if (target != null) {
            try {
                type = FragmentBase.FragmentType.valueOf(target);
            } catch (IllegalArgumentException e) {
                FDL.w(LOG_TAG, "target_screen: " + target);
            }
        }
        navigation.setSelectedItemId(itemFor(type));
    }

    private MeterUIInteractions.Status storedStatus() {
        int ordinal = params.getIntPref(this, "status");
        return ordinal == Integer.MIN_VALUE ? MeterUIInteractions.Status.INACTIVE : MeterUIInteractions.Status.convert(ordinal);
    }

    private int itemFor(FragmentBase.FragmentType type) {
        switch (type) {
            case NOTIFICATIONS_SCREEN:
                return R.id.action_notifications;
            case SETTINGS_SCREEN:
                return R.id.action_settings;
            case SURVEYS_SCREEN:
                return R.id.action_surveys;
            default:
                return R.id.action_home;
        }
    }

    private Fragment fragmentFor(int itemId) {
        if (itemId == R.id.action_notifications) {
            return new NotificationsFragment();
        } else if (itemId == R.id.action_settings) {
            return new SettingsFragment();
        } else if (itemId == R.id.action_surveys) {
            return new SurveysFragment();
        }
        return homeFragment;
    }

    private void showFragment(Fragment fragment) {
        FDL.d(LOG_TAG, "showFragment: " + fragment.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
    }
}
