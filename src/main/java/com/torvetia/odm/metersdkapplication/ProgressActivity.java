package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;

/**
 * "Signing in…" while a login runs from the device list. The SDK closes it with the QUIT
 * broadcast that names this class, when the login answers.
 */
public class ProgressActivity extends Activity {
    private static final String LOG_TAG = "NMS:ProgressActivity";
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(this));
        TextView text = new TextView(this);
        text.setText(EulaUtil.getInstance().getString(this, R.string.signing_in));
        layout.addView(text);
        setContentView(layout);
        ContextCompat.registerReceiver(this, meterSdkActivityReceiver, meterSdkActivityReceiver.getIntentFilter(),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(meterSdkActivityReceiver);
        super.onDestroy();
    }
}
