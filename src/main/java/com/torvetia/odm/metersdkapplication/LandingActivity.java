package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.torvetia.odm.databinding.ActivityLandingBinding;
import com.torvetia.odm.utilities.AppActivityUtil;

/**
 * A landing screen with two ways on: sign in, or read the privacy policy.
 */
public class LandingActivity extends Activity {
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, "NMS:LandingActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLandingBinding binding = ActivityLandingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.loginButton.setOnClickListener(v -> AppActivityUtil.getInstance().showSignInUI(this));
        binding.privacyButton.setOnClickListener(v ->
                sendBroadcast(new Intent("com.torvetia.intent.DISPLAY_PRIVACY_DIALOG").setPackage(getPackageName())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(this, meterSdkActivityReceiver, meterSdkActivityReceiver.getIntentFilter(),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(meterSdkActivityReceiver);
        super.onPause();
    }
}
