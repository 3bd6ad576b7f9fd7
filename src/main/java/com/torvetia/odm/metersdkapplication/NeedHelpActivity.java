package com.torvetia.odm.metersdkapplication;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torvetia.odm.R;
import com.torvetia.odm.databinding.ActivityNeedHelpBinding;
import com.torvetia.odm.metersdkapplication.ui.fragments.NeedHelpFragment;

/**
 * "Need help?" (SHOW_NEED_HELP): hosts NeedHelpFragment; its send-feedback button asks for the
 * feedback form (SHOW_FEEBACK), which the SDK's receivers open with the device's details.
 */
public class NeedHelpActivity extends FragmentActivity implements NeedHelpFragment.OnSendFeedbackListener {
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, "NMS:NeedHelpActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityNeedHelpBinding.inflate(getLayoutInflater()).getRoot());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new NeedHelpFragment()).commitNow();
        }
    }

    @Override
    public void onSendFeedbackReport() {
        sendBroadcast(new Intent("com.torvetia.intent.SHOW_FEEBACK").setPackage(getPackageName()));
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
