/*
 * An Activity that hosts the web app in the inherited full-screen WebView and links it to the
 * meter SDK. Lifecycle callbacks are forwarded to the shared MAFWebAppUtil activity visitor and to
 * an ITAM helper. The static ACTIVITY slot points at this instance while it runs and is cleared on
 * destroy. One broadcast receiver, registered from onResume to onPause, runs the
 * JavaScript-processing runnable. A second, registered from onCreate to onDestroy, turns Bluetooth
 * meter-finder events into state and signal messages sent through the command processor.
 */
package com.torvetia.odm.metersdkapplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.metersdkapplication.ui.webpermissions.WebPermissionActivity;
import com.torvetia.odm.reactjs.MAFCommandProcessor;
import com.torvetia.odm.reactjs.MAFUtil;
import com.torvetia.odm.utilities.UninstallUtil;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.PermissionsUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an Activity code to load HNM/WebApp into web view
 */
public class WebAppWebViewActivity extends FullWebViewActivity {
    private final String TAG = "NMS:WebAppWebViewActivity";
    private final MeterSdkNames meterSdkNames;
    private final MeterSdkParams params;
    private final MAFCommandProcessor mafCommandProcessor;
    private ITAMMeterSdk itamMeterSdk;
    final private String WEB_APP_STATE_ALREADY_SET = "WebAppState already set before creation.";

    // Run by the MeterSdkActivityReceiver to invoke processJavascript()
    private final Runnable runnable = new Runnable() {
        private final String TAG = "NMS:WebAppWebViewActivity:ProcessJavascriptRunnable";

        @Override
        public void run() {
            try {
                final WebView webView = findViewById(com.torvetia.odm.R.id.message);
                if (webView != null) {
                    mafWebAppUtil.webViewClientVisitor.processJavascript(webView, TAG);
                }
            } catch (final Exception e) {
                ExceptionUtil.getInstance();
                FDL.e(TAG, "Exception", e);
            }
        }
    };


    /**
     * The receiver gets this activity and the runnable at construction, and its filter is read
     * once here and reused by every registration in onResume.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, runnable, TAG);
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    /**
     * Holds the most recent intent from onNewIntent; it stays null until the first new intent,
     * even though a launch intent exists, and getCustomIntent returns it.
     */
    protected Intent intent = null;

    public WebAppWebViewActivity() {
        // The superclass gets the host address together with the web view client visitor that
        // MAFUtil pairs with that host.
        super(MAFUtil.getInstance().HOST, MAFUtil.getInstance().getWebViewClientVisitor(MAFUtil.getInstance().HOST));
        meterSdkNames = MeterSdkNames.getInstance();
        params = MeterSdkParams.getInstance();
        mafCommandProcessor = MAFCommandProcessor.getInstance();
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            FDL.d(TAG,  "onCreate");
            super.onCreate(savedInstanceState);

            // onStart, onResume and onPause set this slot again, so it follows the instance most
            // recently in those states until onDestroy clears it.
            MAFWebAppUtil.getInstance().ACTIVITY = this;

            // On first creation the state is built from HOST; when a state already exists it is
            // passed back in and reused.
            if (mafWebAppUtil.webAppState == null) {
                mafWebAppUtil.onCreateWebAppState(MAFUtil.getInstance().HOST, TAG);
            } else if (mafWebAppUtil.webAppState != null) {
                mafWebAppUtil.onCreateWebAppState(mafWebAppUtil.webAppState, TAG);
            } else {
                FDL.d(TAG, WEB_APP_STATE_ALREADY_SET);
            }

            itamMeterSdk = new ITAMMeterSdk(this);
        } catch (final Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(TAG, "Exception", e);
        }

        // Registered outside the try block, so it happens even if the setup above throws;
        // NOT_EXPORTED limits it to this app's broadcasts, and onDestroy unregisters it.
        final IntentFilter meterIntentFilter = new IntentFilter();
        meterIntentFilter.addAction("com.torvetia.mqttsn.bluetooth");
        ContextCompat.registerReceiver(this, findAMeterReceiver, meterIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStart() {
        FDL.d(TAG,  "onStart");
        MAFWebAppUtil.getInstance().ACTIVITY = this;
        super.onStart();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        try {
            FDL.d(TAG , "onNewIntent(): intent =" +intent);
            UninstallUtil.getInstance().onNewIntent(this, intent);
            this.intent = intent;
            // Without this, later getIntent calls would still return the launch intent instead of
            // this one.
            setIntent(intent);       // very important to call setIntent()
            // The extra URL is loaded first, then the visitor handles the same intent.
            handleIntent(intent);
            mafWebAppUtil.webAppActivityVisitor.handleIntent(this, intent);
        } catch (final Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(TAG, "Exception", e);
        }
    }

    /**
     * Loads the "url" extra only when the intent has extras; a missing key passes null to loadUrl,
     * and any failure is logged only as a warning.
     */
    private void handleIntent(final Intent intent) {
        try {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                final String extraUrl = extras.getString("url");
                this.loadUrl(extraUrl);
            }
        } catch (final Exception e) {
            ExceptionUtil.getInstance();
            FDL.w(TAG, "Exception", e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            FDL.d(TAG,  "onResume");

            MAFCommandProcessor.getInstance().passcodePageLoaded = true;
            itamMeterSdk.onResume();

            // Registered on every resume and unregistered in onPause, so the two calls stay
            // paired.
            ContextCompat.registerReceiver(this, meterSdkActivityReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

            MAFWebAppUtil.getInstance().ACTIVITY = this;
            // The visitor gets onCreate, onStart and onResume on each resume, matching the pause,
            // stop and destroy calls it gets in onPause, so it sees one full cycle per foreground
            // period.
            mafWebAppUtil.webAppActivityVisitor.onCreate(MAFWebAppUtil.getInstance().ACTIVITY,  null);
            mafWebAppUtil.webAppActivityVisitor.onStart(MAFWebAppUtil.getInstance().ACTIVITY);
            mafWebAppUtil.webAppActivityVisitor.onResume(MAFWebAppUtil.getInstance().ACTIVITY, mafWebAppUtil.webAppState);

            itamMeterSdk.onResume2();
            String country = MeterSdkPreferences.getString(getApplicationContext(), "user_selected_market", "");

            // ITAM market with no offline flag takes the permission path without reloading.
            // Otherwise the page reloads only when a connection exists, and the flag is cleared.
            // Example: ITAM with the flag true and the network now up clears the flag and loads
            // url; the next resume then takes the ITAM branch.
            if (LocaleUtils.getInstance().isITAM(country) && !MeterSdkPreferences.getBoolean(this, "no_network_available", false)) {
                setPermissionStatus();
            } else {
                if (NetworkUtil.getInstance().isConnectionAvailable(this)) {
                    MeterSdkPreferences.putBoolean(this, "no_network_available", false);
                    this.loadUrl(url);  // via FullWebviewActivity
                }
            }
        } catch (Exception e){
            ExceptionUtil.getInstance();
            FDL.e(TAG, "Exception", e);
        }

        // Sent outside the try block, so it fires even when the resume steps above fail.
        sendBroadcast(new Intent("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS"));
    }

    /**
     * Does nothing once init_bridge_processed is set; otherwise it asks the command processor for
     * permission status and then broadcasts UPDATE_WEB, and a JSON error only prints a stack
     * trace.
     */
    private void setPermissionStatus() {
        /*********************************************************************** this code is added for ITAM Meter SDk***************************************************/

        if (MeterSdkParams.getInstance().getBoolPref(this, "init_bridge_processed", false)) return;

        try {
            final JSONObject processJson = new JSONObject();
            processJson.put("cmd", "getPermissionStatus");
            mafCommandProcessor.processCommand(getApplicationContext(), processJson);

            final Intent broadCastIntent = new Intent();
            broadCastIntent.setAction("com.torvetia.intent.UPDATE_WEB");
            sendBroadcast(broadCastIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            FDL.d(TAG,  "onPause");
            itamMeterSdk.onPause();

            MAFWebAppUtil.getInstance().ACTIVITY = this;
            mafWebAppUtil.webAppActivityVisitor.onPause(MAFWebAppUtil.getInstance().ACTIVITY);
            mafWebAppUtil.webAppActivityVisitor.onStop(MAFWebAppUtil.getInstance().ACTIVITY);
            mafWebAppUtil.webAppActivityVisitor.onDestroy(MAFWebAppUtil.getInstance().ACTIVITY);

            // Pairs with the registration in onResume.
            unregisterReceiver(meterSdkActivityReceiver);
        } catch (final Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(TAG, "Exception", e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            FDL.d(TAG,  "onStop");
            // The background notice is sent here and again from onDestroy.
            NielsenMobileApp.getInstance().notifyBackground(this);
        } catch (final Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(TAG, "Exception", e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Cleared before the superclass teardown so the shared slot no longer refers to this
            // instance.
            MAFWebAppUtil.getInstance().ACTIVITY = null;
            super.onDestroy();
            FDL.d(TAG,  "onDestroy");
            NielsenMobileApp.getInstance().notifyBackground(this);
            itamMeterSdk.onDestroy();

            // The finder is disabled for the stored meter id before the finder receiver from
            // onCreate is unregistered.
            String selectedMeterID =params.getStringPref(this, "selectedMeterID");
            GatewayAdapter.getInstance(this).setFinderEnabled(false, selectedMeterID);

            unregisterReceiver(findAMeterReceiver);
        } catch (Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(TAG, "Exception", e);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The visitor is told before the inherited back handling runs.
        mafWebAppUtil.webAppActivityVisitor.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 5 pushes the current location-service and full-location-permission states to the
        // app object; the visitor still receives every result, code 5 included.
        if (requestCode == 5 ) {
            NielsenMobileApp.getInstance().setPermissionStatus(PermissionsUtility.getInstance().isLocationServiceEnabled(getApplicationContext()), PermissionsUtility.getInstance().isLocationFullPermissionGranted(getApplicationContext()));
        }
        mafWebAppUtil.webAppActivityVisitor.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Code 4 stores whether notification permission was granted; an empty result array, as
        // with a cancelled request, stores false. Only other codes reach the visitor.
        if (requestCode == 4 ) {
            MeterSdkParams.getInstance().putBoolPref(this, "notifications_post_permission", (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        } else {
            mafWebAppUtil.webAppActivityVisitor.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    public Intent getCustomIntent() {
        return intent;
    }


    /**
     * The method is used to support onPageFinished event of the HNM/WebApp
     *
     * @param url URL of the current HNM
     */
    @Override
    protected void onWebPageFinished(String url) {
        // Acts only on pages under either panelist app address and only with the gateway enabled;
        // it starts the unsatisfied permission activity from the chain, and null means nothing is
        // outstanding.
        if (url.startsWith(MAFUtil.getInstance().ITAM_PANELIST_APP_UAT) || url.startsWith(MAFUtil.getInstance().ITAM_PANELIST_APP)) {
            if (MeterSdkParams.getInstance().getBoolPref(this, "gateway_is_enabled", false)) {
                Class<? extends Activity> unsatisfied = WebPermissionActivity.getPermissionHandlerChain().getUnsatisfiedActivityClass(this);
                if (unsatisfied != null) {
                    startActivity(new Intent(this, unsatisfied));
                }
            }
        }
    }

    /**
     * A movement extra takes priority over a connected extra; intents carrying neither are
     * ignored, and a missing movement value defaults to -1.
     */
    private final BroadcastReceiver findAMeterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if ("com.torvetia.mqttsn.bluetooth".equals(intent.getAction())) {
                    if(intent.hasExtra("com.torvetia.mqttsn.bluetooth.movement"))
                        meterMovement(intent.getStringExtra("com.torvetia.mqttsn.bluetooth.deviceid"), intent.getIntExtra("com.torvetia.mqttsn.bluetooth.movement", -1));
                    else if(intent.hasExtra("com.torvetia.mqttsn.bluetooth.connected"))
                        meterConnect(intent.getStringExtra("com.torvetia.mqttsn.bluetooth.deviceid"), intent.getBooleanExtra("com.torvetia.mqttsn.bluetooth.connected", false));
                }
            }
        }
    };

    /**
     * A connect is always reported as "detected"; a disconnect is reported only while the finder
     * is enabled, as "lost" followed by a signal of "0".
     */
    void meterConnect(String deviceId, Boolean isConnected){
        Log.i("FAM Connected", "ID: " + deviceId + ", " + isConnected);
        if(isConnected) {
            mafCommandProcessor.sendFAMState("detected");
        } else {
            if(GatewayAdapter.findAMeterEnabled) {
                mafCommandProcessor.sendFAMState("lost");
                mafCommandProcessor.sendFAMSignal("0");
            }
        }
    }

    void meterMovement(String deviceId, int signal){
        if (GatewayAdapter.findAMeterEnabled) {
            // Integer division by 25 scales the raw value: 100 gives "4", 74 gives "2", and the
            // default -1 truncates to "0".
            String signalStrength = String.valueOf(signal / 25);
            Log.i("FAM Movements", "ID: " + deviceId + ", Signal: " + signalStrength);
            mafCommandProcessor.sendFAMSignal(signalStrength);
        }
    }
}
