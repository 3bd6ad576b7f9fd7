package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torvetia.meter.adapters.DeviceItem;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.databinding.DevicesListUiBinding;
import com.torvetia.odm.metersdkapplication.adapters.DeviceListAdapter;

import java.util.ArrayList;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;

/**
 * The panelist has several devices: the list (extra device_names) lets them pick which one this
 * is, and Continue logs in again for it (ENTERED_CREDENTIALS_MOBILE with the user name, password,
 * mobile id and panelist id), showing the login progress until the answer.
 */
public class DeviceListActivity extends Activity {
    private static final String LOG_TAG = "NMS:DeviceListActivity";
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);
    private LoginProgressRunnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FDL.d(LOG_TAG, "onCreate");
        DevicesListUiBinding binding = DevicesListUiBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Intent intent = getIntent();
        ArrayList<DeviceItem> devices = intent.getParcelableArrayListExtra("device_names");
        binding.deviceListTitle.setText(EulaUtil.getInstance().getString(this, R.string.multi_dev_error_428_text));
        binding.continueButton.setEnabled(false);
        DeviceListAdapter adapter = new DeviceListAdapter(this, binding.continueButton, R.layout.device_list_item,
                devices == null ? new ArrayList<>() : devices);
        binding.listView.setAdapter(adapter);
        binding.listView.setEmptyView(binding.emptyView);
        binding.deviceNotListedButton.setVisibility(View.GONE);
        binding.continueButton.setOnClickListener(v -> {
            DeviceItem device = adapter.getCurrentDevice();
            if (device == null) {
                return;
            }
            MeterSdkParams.getInstance().putBoolPref(this, "SigningIn", true);
            Intent credentials = new Intent("com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE");
            credentials.setPackage(getPackageName());
            credentials.putExtra("last_enetered_username", intent.getStringExtra("last_enetered_username"));
            credentials.putExtra("last_entered_password", intent.getStringExtra("last_entered_password"));
            credentials.putExtra("mobileid", device.mobileId);
            credentials.putExtra("panelistid", intent.getStringExtra("panelistid"));
            sendBroadcast(credentials);
        });
        runnable = new LoginProgressRunnable(LOG_TAG, this, true);
        NielsenThreadFactory.getInstance().getInstance(runnable, LOG_TAG).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        runnable.onResume();
        ContextCompat.registerReceiver(this, meterSdkActivityReceiver, meterSdkActivityReceiver.getIntentFilter(),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(meterSdkActivityReceiver);
        runnable.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LoginProgressRunnable.setStopped(LOG_TAG);
        super.onDestroy();
    }
}
