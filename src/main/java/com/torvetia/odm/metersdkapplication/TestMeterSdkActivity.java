/*
 * Provides a manual test screen for the meter SDK: its buttons and switches send broadcasts that
 * drive the meter state machine, emulate roaming and EULA updates, and change test preferences,
 * while heavier jobs run on worker threads. Those jobs are exporting and mailing the database,
 * generating JSON, storing FDL output and restarting collection. They share one volatile ready
 * flag, so only one of them runs at a time and results come back to the UI thread as toasts.
 * onResume registers the broadcast receiver and refreshes the process's own logcat dump and the
 * VPN state, and onPause unregisters the receiver. When the SDK's VPN listener fires onInit,
 * device info is loaded in the background, the VPN status observer is attached, and onDestroy
 * detaches both again.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.MeterEngineStateMachine;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.TestMeterSdk;
import com.torvetia.odm.utilities.UninstallUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.MeterSdkTest;
import nielsen.metersdk.Vpn;
import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbAdapterInterface;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.VpnListener;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;

/**
 * Most state here is either final and built during construction, or set up in onCreate and
 * initVpn. Worker threads touch only the ready flag and post their view changes back through
 * runOnUiThread.
 */
public class TestMeterSdkActivity extends Activity {
    private static final String LOG_TAG = "NMS:TestMeterSdkActivity";
    // Classes needed for initialization
    private final NielsenThreadFactory nielsenThreadFactory = NielsenThreadFactory.getInstance();
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final MeterSdkConstants meterSdkConstants = MeterSdkConstants.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    /**
     * Created together with the activity and never replaced, so the same receiver instance is
     * registered in every onResume and unregistered in the matching onPause.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);
    /**
     * The filter is taken from the receiver during construction and reused for every registration,
     * so the actions it listens for are fixed for this activity's lifetime.
     */
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final MeterSdkNames names = MeterSdkNames.getInstance();
    private final TestMeterSdk testMeterSdk = TestMeterSdk.getInstance();
    /**
     * Has a leading slash because it is appended directly to the cache directory's string form,
     * which has no trailing separator, giving <cacheDir>/mail_tmp.db. Each export writes to this
     * same file.
     */
    private final String copyDb = "/mail_tmp.db";
    /**
     * A single instance is reused; a new thread is started for it each time the SDK's VPN listener
     * reports onInit.
     */
    private final UpdateDeviceInfoRunnable updateDeviceInfoRunnable = new UpdateDeviceInfoRunnable();
    private final String MANUFACTURER = "Manufacturer: ";
    private final String MODEL = "Model: ";
    private final String OS_VERSION = "OS Version: ";
    private final String API_LEVEL = "API level: ";
    private final String ANDROID_ID = "Android ID: ";
    private final String TIME_ZONE = "Timezone: ";
    private final String COUNTRY = "Country: ";
    private final String NEW_LINE = "\n";
    private final String INIT_VPN = "initVPN";
    private final String UPDATE_CONNECT_VPN_SWITCH = "updateConnectVpnSwitch - checked: ";
    private final String UPDATE_VPN_UI = "updateVpnUI";
    private final String VPN_STATUS_IS_NULL = "Vpn Status is null in initVpn()";
    /**
     * True only between onResume and onPause; it is written in those two callbacks.
     */
    private boolean mIsResumed;
    /**
     * Stays null until initVpn runs from the SDK's onInit callback; every use in the switch
     * listener and onDestroy is guarded by a null check for that reason.
     */
    private Vpn mVpn;
    private TextView mVpnStatus;
    private Switch mSwitchConnectVpn;
    /**
     * Turns the user's switch changes into connect or disconnect calls. updateConnectVpnSwitch
     * detaches it while setting the switch from code, so only real user taps reach the VPN.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedConnectVpnListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Before the VPN is initialised, toggling the switch does nothing, and the switch
            // position no longer matches any VPN state.
            if (mVpn != null) {
                if (isChecked) {
                    mVpn.connect(TestMeterSdkActivity.this);
                } else {
                    mVpn.disconnect();
                }
            }
        }
    };
    /**
     * Volatile because it is written by worker threads at the end of each job and read on the UI
     * thread by the click handlers. Click handlers set it false before starting a job, and the job
     * sets it true when done, whether it succeeded or threw.
     */
    private volatile boolean ready;
    /**
     * The toast runnables are handed to runOnUiThread because the jobs that report through them
     * run on worker threads, and a toast has to be shown from the UI thread.
     */
    private final Runnable toastForGenerateJson = new Runnable() {
        private final String MESSAGE = "JSON saved to Chimera folder on sdcard or internal storage";

        @Override
        public void run() {
            try {
                Objects.requireNonNull(AndroidConstants.getInstance());
                FDL.d(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };
    private final Runnable toastForEmail = new Runnable() {
        private final String MESSAGE = "Email Sent";

        @Override
        public void run() {
            try {
                Objects.requireNonNull(AndroidConstants.getInstance());
                FDL.d(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };
    private final Runnable toastForRestartCollection = new Runnable() {
        private final String MESSAGE = "Restarted Collection";

        @Override
        public void run() {
            try {
                Objects.requireNonNull(AndroidConstants.getInstance());
                FDL.d(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };
    private final Runnable toastForRestartLogging = new Runnable() {
        private final String MESSAGE = "Restarted Logging";

        @Override
        public void run() {
            try {
                Objects.requireNonNull(AndroidConstants.getInstance());
                FDL.d(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };
    /**
     * Shown when a job button or the collection switch is used while another job still holds the
     * ready flag.
     */
    private final Runnable toastForNotReady = new Runnable() {
        private final String MESSAGE = "Not Ready";

        @Override
        public void run() {
            try {
                Objects.requireNonNull(AndroidConstants.getInstance());
                FDL.d(LOG_TAG, "makeToast: " + MESSAGE);
                Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };
    /**
     * Registered in initVpn and unregistered in onDestroy. Each status change is forwarded to
     * updateVpnUI, which moves the view work onto the UI thread.
     */
    private Vpn.Status.ChangeObserver mVpnStatusObserver = new Vpn.Status.ChangeObserver() {
        @Override
        public void onVpnStatusChanged(Vpn.Status vpnStatus) {
            updateVpnUI(vpnStatus);
        }
    };

    /**
     * Starts with the flag set, so the first job button press after creation is accepted.
     */
    public TestMeterSdkActivity() {
        ready = true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(androidConstants);
        FDL.d(LOG_TAG, "onCreate");
        crashlyticsUtil.onCreate(this);
        // The layout has to be inflated before the findViewById lookups below, or they return null
        // and setting the listeners throws.
        setContentView(R.layout.activity_main);

        final View viewLogButton = findViewById(R.id.viewLogButton);
        viewLogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TestMeterSdkActivity.this, ViewLogActivity.class);
                startActivity(intent);
            }
        });

        // Every state button sends the same action and differs only in the event ordinal placed in
        // "meter_state". The receiver has to map that int back through FSM_EVENTS in the same
        // order, so reordering the enum changes what each button does.
        findViewById(R.id.buttonOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(MeterSdkWrapperIntents.getInstance());
                Intent i = new Intent("com.torvetia.intent.SET_FSM_STATE");
                Objects.requireNonNull(names);
                i.putExtra("meter_state", MeterEngineStateMachine.FSM_EVENTS.METER_OFF.ordinal());
                sendBroadcast(i);
            }
        });
        findViewById(R.id.buttonOn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(MeterSdkWrapperIntents.getInstance());
                Intent i = new Intent("com.torvetia.intent.SET_FSM_STATE");
                Objects.requireNonNull(names);
                i.putExtra("meter_state", MeterEngineStateMachine.FSM_EVENTS.METER_ON.ordinal());
                sendBroadcast(i);
            }
        });
        findViewById(R.id.buttonReg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(MeterSdkWrapperIntents.getInstance());
                Intent i = new Intent("com.torvetia.intent.SET_FSM_STATE");
                Objects.requireNonNull(names);
                i.putExtra("meter_state", MeterEngineStateMachine.FSM_EVENTS.REG.ordinal());
                sendBroadcast(i);
            }
        });
        findViewById(R.id.buttonSilentOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(MeterSdkWrapperIntents.getInstance());
                Intent i = new Intent("com.torvetia.intent.SET_FSM_STATE");
                Objects.requireNonNull(names);
                i.putExtra("meter_state", MeterEngineStateMachine.FSM_EVENTS.SILENT_OFF.ordinal());
                sendBroadcast(i);
            }
        });
        findViewById(R.id.buttonSilentOn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(MeterSdkWrapperIntents.getInstance());
                Intent i = new Intent("com.torvetia.intent.SET_FSM_STATE");
                Objects.requireNonNull(names);
                i.putExtra("meter_state", MeterEngineStateMachine.FSM_EVENTS.SILENT_ON.ordinal());
                sendBroadcast(i);
            }
        });
        findViewById(R.id.buttonUnreg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(MeterSdkWrapperIntents.getInstance());
                Intent i = new Intent("com.torvetia.intent.SET_FSM_STATE");
                Objects.requireNonNull(names);
                i.putExtra("meter_state", MeterEngineStateMachine.FSM_EVENTS.UNREG.ordinal());
                sendBroadcast(i);
            }
        });
        findViewById(R.id.buttonReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(MeterSdkWrapperIntents.getInstance());
                Intent i = new Intent("com.torvetia.intent.SET_FSM_STATE");
                Objects.requireNonNull(names);
                i.putExtra("meter_state", MeterEngineStateMachine.FSM_EVENTS.RESET.ordinal());
                sendBroadcast(i);
            }
        });

        // Checked sends the roaming action and unchecked the home action. The "test_ui" extra
        // carries the same boolean, so the receiver can tell the event came from this screen.
        Switch switchRoaming = findViewById(R.id.switchRoaming);
        switchRoaming.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                Intent intent;
                if (isChecked) {
                    intent = new Intent("nielsen.metersdk.intent.NETWORK_ROAMING");
                } else {
                    intent = new Intent("nielsen.metersdk.intent.NETWORK_HOME");
                }
                Objects.requireNonNull(meterSdkConstants);
                intent.putExtra("test_ui", isChecked);
                sendBroadcast(intent);
            }
        });

        // Runs on a worker thread; emailData catches a missing mail app itself, so in that case
        // the toast below still runs.
        final Runnable sendEmailRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // ready is cleared at click time, before this job starts. The flag is
                    // restored after the try/catch, so a thrown exception still re-enables the
                    // other buttons.
                    ready = false;
                    emailData();
                    runOnUiThread(toastForEmail);
                } catch (final Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                }
                ready = true;
            }
        };
        findViewById(R.id.sendDBButton).setOnClickListener(new View.OnClickListener() {
            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":SendDb";

            @Override
            public void onClick(View v) {
                try {
                    // The flag is cleared here on the UI thread before the thread starts, so a
                    // second tap that arrives before the job begins already sees it cleared and
                    // gets the not-ready toast.
                    if (ready) {
                        ready = false;
                        nielsenThreadFactory.getInstance(sendEmailRunnable, LOG_TAG).start();
                    } else {
                        runOnUiThread(toastForNotReady);
                    }
                } catch (final Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                }
            }
        });

        // Unlike the email and FDL jobs, this one posts no toast on completion; it only releases
        // the ready flag.
        final Runnable generateJsonRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ready = false;
                    MeterSdkTest.generateJSON(TestMeterSdkActivity.this);
                } catch (final Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                }
                ready = true;
            }
        };
        findViewById(R.id.getJsonButton).setOnClickListener(new View.OnClickListener() {

            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":GetJSON";

            @Override
            public void onClick(View v) {
                try {
                    if (ready) {
                        ready = false;
                        nielsenThreadFactory.getInstance(generateJsonRunnable, LOG_TAG).start();
                    } else {
                        runOnUiThread(toastForNotReady);
                    }
                } catch (final Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                }
            }
        });

        final Runnable toastForGetFdl = new Runnable() {
            private final String MESSAGE = "FDL saved to internal storage";

            @Override
            public void run() {
                try {
                    Objects.requireNonNull(AndroidConstants.getInstance());
                    FDL.d(LOG_TAG, "makeToast: " + MESSAGE);
                    Toast.makeText(TestMeterSdkActivity.this, MESSAGE, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                }
            }
        };

        // Writes the FDL output under the "user" argument, then reports back with the local toast
        // defined above.
        final Runnable storeFDLRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ready = false;
                    FDL.storeFDL(TestMeterSdkActivity.this, "user");
                    runOnUiThread(toastForGetFdl);
                } catch (final Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                }
                ready = true;
            }
        };
        // Uses the activity's LOG_TAG for the thread, where the other job buttons use their own
        // suffixed tag.
        findViewById(R.id.getFdlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (ready) {
                        ready = false;
                        nielsenThreadFactory.getInstance(storeFDLRunnable, LOG_TAG).start();
                    } else {
                        runOnUiThread(toastForNotReady);
                    }
                } catch (final Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                }
            }
        });

        // The checkbox is only read when the button is clicked, so its state at click time decides
        // the "EMULATE_DE_EULA" extra of the emulated update broadcast.
        final CheckBox deEulaCheckBox = findViewById(R.id.checkboxDeEula);
        final View buttonEulaUpdate = findViewById(R.id.buttonEulaUpdate);
        buttonEulaUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(meterSdkWrapperIntents);
                Intent i = new Intent("com.torvetia.intent.EMULATE_EULA_UPDATE");
                Objects.requireNonNull(eulaUtil);
                i.putExtra("EMULATE_DE_EULA", deEulaCheckBox.isChecked());
                sendBroadcast(i);
            }
        });

        // Sets a static field, so the choice applies to the whole process and remains after this
        // activity is destroyed.
        Switch switchShowPopups = findViewById(R.id.switchShowPopup);
        switchShowPopups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MeterSdkTest.showEventToasts = isChecked;
            }
        });

        // Checked stores a fixed business-unit value in the "x-odm-business-unit" preference.
        // Unchecked writes back the business unit reported by the current login helper.
        Switch businessUnit = findViewById(R.id.switchBusinessUnit);
        businessUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":Switch";

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FDL.d(LOG_TAG, "x-odm-business-unitIMI");
                    MeterSdkParams.getInstance().putStringPref(TestMeterSdkActivity.this, "x-odm-business-unit", "IMI");
                } else {
                    final LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
                    FDL.d(LOG_TAG, "x-odm-business-unit" + loginHelperFactory.getLoginHelper().getBusinessUnit());
                    MeterSdkParams.getInstance().putStringPref(TestMeterSdkActivity.this, "x-odm-business-unit", loginHelperFactory.getLoginHelper().getBusinessUnit());
                }
            }
        });

        // A restart is started only when no other job holds the ready flag; the chosen mode
        // isChecked is captured by the runnable and passed to restartCollection on the worker
        // thread.
        final Switch switchAgrMode = findViewById(R.id.switchAgrMode);
        switchAgrMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":SwitchAggressiveCollection";

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                try {
                    if (ready) {
                        final Runnable restartCollection = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ready = false;
                                    testMeterSdk.restartCollection(TestMeterSdkActivity.this, isChecked);
                                    runOnUiThread(toastForRestartCollection);
                                } catch (Exception e) {
                                    Objects.requireNonNull(ExceptionUtil.getInstance());
                                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                                }
                                ready = true;
                            }
                        };
                        ready = false;
                        nielsenThreadFactory.getInstance(restartCollection, LOG_TAG).start();
                    } else {
                        runOnUiThread(toastForNotReady);
                        // When a job is already running, the switch is flipped back so its
                        // position keeps matching the collection mode still in effect.
                        switchAgrMode.setChecked(!isChecked);
                    }
                } catch (Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    crashlyticsUtil.e(LOG_TAG, "Exception", e);
                }
            }
        });

        // The VPN views are stored in fields because updateVpnUI and updateConnectVpnSwitch reach
        // them later from posted runnables.
        mVpnStatus = findViewById(R.id.vpnStatus);
        mSwitchConnectVpn = findViewById(R.id.switchConnectVpn);
        mSwitchConnectVpn.setOnCheckedChangeListener(mOnCheckedConnectVpnListener);

        // The VPN and device info are set up only after the SDK reports onInit, because
        // MeterSdk.getVpn may not be available before then. onDestroy clears this listener.
        MeterSdk.setVpnListener(new VpnListener() {
            private final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":VpnListener";

            @Override
            public void onInit() {
                // The device-info read runs on its own thread so the database query does not run
                // on the thread that delivered onInit; initVpn runs right after, without waiting
                // for it.
                nielsenThreadFactory.getInstance(updateDeviceInfoRunnable, LOG_TAG).start();
                initVpn();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UninstallUtil.getInstance().onNewIntent(this, intent);

        Objects.requireNonNull(androidConstants);
        FDL.d(LOG_TAG, "onNewIntent(): intent =" + intent);

        // Replaces the stored intent so later getIntent calls see this one and not the one that
        // first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Objects.requireNonNull(androidConstants);
        FDL.d(LOG_TAG, "onStart");
    }

    @Override
    protected void onResume() {
        Objects.requireNonNull(androidConstants);
        FDL.d(LOG_TAG, "onResume");
        super.onResume();
        mIsResumed = true;
        // Registered in every onResume and unregistered in onPause, so broadcasts are handled only
        // while the activity is in the foreground and the register and unregister calls stay
        // paired.
        ContextCompat.registerReceiver(this, meterSdkActivityReceiver, intentFilter, 2);
        // Reloads the logcat dump on every resume, so the view shows log lines written while the
        // activity was paused.
        updateScrollViewLogs();

        // Status changes could have happened while paused; refreshing here brings the views back
        // in line. This step is skipped while the SDK reports no status.
        final Vpn.Status vpnStatus = MeterSdk.getVpnStatus();
        if (vpnStatus != null) {
            updateVpnUI(vpnStatus);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
        Objects.requireNonNull(androidConstants);
        FDL.d(LOG_TAG, "onPause");
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(meterSdkActivityReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Objects.requireNonNull(androidConstants);
        FDL.d(LOG_TAG, "onStop");

        // Called from both onStop and onDestroy, so the application object is told once when the
        // screen leaves the foreground and again when it is destroyed.
        NielsenMobileApp.getInstance().notifyBackground(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Objects.requireNonNull(androidConstants);
        FDL.d(LOG_TAG, "onDestroy");
        // The observer is only registered when initVpn found a non-null VPN, so the same condition
        // guards unregistering it.
        if (mVpn != null) {
            MeterSdk.getVpnStatus().unregisterObserver(mVpnStatusObserver);
        }
        // Clearing the listener stops a later onInit from starting the device-info thread or
        // calling initVpn for this destroyed activity.
        MeterSdk.setVpnListener(null);
        NielsenMobileApp.getInstance().notifyBackground(this);
    }

    // collects logs from only our process
    private void updateScrollViewLogs() {
        try {
            int pid = android.os.Process.myPid();
            // "-d" makes logcat print its current buffer and exit, and "--pid" limits the output
            // to this process. This runs synchronously on the UI thread from onResume.
            Process process = Runtime.getRuntime().exec("logcat -d --pid=" + pid);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            // Reads until logcat closes its output, which happens when the "-d" dump is complete.
            // Each line gets its newline back because readLine removes it.
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append('\n');
            }
            bufferedReader.close();
            process.destroy();
            TextView tv = findViewById(R.id.logcatView);
            tv.setText(log.toString());
            final ScrollView scv = findViewById(R.id.scrollView1);
            // Posted so the scroll runs after the new text has been laid out; scrolling right away
            // would use the old content height.
            scv.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        scv.fullScroll(ScrollView.FOCUS_DOWN);
                    } catch (final Exception e) {
                        Objects.requireNonNull(ExceptionUtil.getInstance());
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    }
                }
            });
        } catch (IOException e) {
            // Only IOException is caught here; other failures while running logcat or updating the
            // views propagate to onResume.
            crashlyticsUtil.e("metersdkapp", "Error in updateScrollViewLogs", e);
        }

    }

    /**
     * Called from the send-DB worker thread. It exports the database to a cache file and offers it
     * as a zip attachment through an ACTION_SEND chooser.
     */
    private void emailData() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // NEW_TASK is set because the intent is started from a worker thread. The read-grant flag
        // lets the receiving app open the content URI put in EXTRA_STREAM.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("application/zip");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Chimera DB");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        DbAdapterInterface dbAdapter = DbAdapter.getDbAdapter(this);
        String path = getApplicationContext().getCacheDir() + copyDb;
        // The export has to finish before the File and URI are built, so the attachment points at
        // the fresh copy and not at an older export.
        dbAdapter.exportDatabase(path);

        final File file = new File(path);

        // The exported copy in the cache directory is shared through the app's file provider, so
        // the receiving app can read it.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));

        // If no app can handle ACTION_SEND, the exception is logged and the method returns
        // normally.
        try {
            startActivity(emailIntent);
        } catch (final ActivityNotFoundException e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            crashlyticsUtil.e(LOG_TAG, "Exception", e);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1 is handled. The consent result is passed to the VPN and shown on the
        // switch, and updateConnectVpnSwitch keeps that change from calling connect or disconnect
        // again.
        if (requestCode == 1) {
            final boolean accepted = resultCode == RESULT_OK;
            mVpn.onUserAccepted(accepted);
            updateConnectVpnSwitch(accepted);
        }
    }

    /**
     * Runs from the SDK's onInit callback. When a VPN exists, the status observer is registered
     * first and the UI is then refreshed once, so the views show the current state before any
     * change arrives.
     */
    private void initVpn() {
        FDL.d(LOG_TAG, INIT_VPN);
        mVpn = MeterSdk.getVpn();
        if (mVpn != null) {
            final Vpn.Status vpnStatus = MeterSdk.getVpnStatus();
            vpnStatus.registerObserver(mVpnStatusObserver);
            updateVpnUI(vpnStatus);
        } else {
            crashlyticsUtil.e(LOG_TAG, VPN_STATUS_IS_NULL, new Exception());
        }
    }

    /**
     * Can be called from the observer, from initVpn or from onResume on any thread. Reading the
     * status and setting the views is posted to the UI thread, and a null status is only reported
     * to the crash-reporting helper.
     */
    private void updateVpnUI(final Vpn.Status status) {
        FDL.d(LOG_TAG, UPDATE_VPN_UI);
        if (status != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final boolean vpnEnabled = status.isEnabled();
                        mSwitchConnectVpn.setEnabled(vpnEnabled);
                        // The status text and the switch's enabled state follow isEnabled, while
                        // the checked position follows isConnected; a VPN can be enabled without
                        // being connected.
                        mVpnStatus.setText(vpnEnabled ? R.string.vpn_enabled : R.string.vpn_disabled);
                        updateConnectVpnSwitch(status.isConnected());
                    } catch (final Exception e) {
                        Objects.requireNonNull(ExceptionUtil.getInstance());
                        crashlyticsUtil.e(LOG_TAG, "Exception", e);
                    }
                }
            });
        } else {
            crashlyticsUtil.e(LOG_TAG, VPN_STATUS_IS_NULL, new Exception());
        }
    }

    /**
     * Removes the listener for the setChecked call and restores it afterwards. Without this,
     * setting the switch from a status update would fire connect or disconnect again and could
     * loop with the observer.
     */
    private void updateConnectVpnSwitch(boolean checked) {
        FDL.d(LOG_TAG, UPDATE_CONNECT_VPN_SWITCH + checked);
        mSwitchConnectVpn.setOnCheckedChangeListener(null);
        mSwitchConnectVpn.setChecked(checked);
        mSwitchConnectVpn.setOnCheckedChangeListener(mOnCheckedConnectVpnListener);
    }

    /**
     * Loads device info from the database on a worker thread and shows it in the device info view,
     * or leaves the view untouched when no entry exists.
     */
    final class UpdateDeviceInfoRunnable implements Runnable {
        public final String LOG_TAG = TestMeterSdkActivity.LOG_TAG + ":UpdateDeviceInfoRunnable";
        private final String ATTEMPT = "UpdateDeviceInfoRunnable:run - Attempting to get DeviceInfo";
        private final String FOUND = "UpdateDeviceInfoRunnable:run - Found DeviceInfo";

        @Override
        public void run() {
            try {
                final DbAdapterInterface dbAdapter = DbAdapter.getDbAdapter(TestMeterSdkActivity.this);
                FDL.d(LOG_TAG, ATTEMPT);
                final DeviceInfo deviceInfo = dbAdapter.getDeviceInfoEntries();
                // Compares by reference with the adapter's NO_DEVICE_INFO sentinel, so only that
                // exact object counts as "no entry"; any other returned DeviceInfo is shown.
                if (deviceInfo != DbAdapterInterface.NO_DEVICE_INFO) {
                    // Builds seven labelled lines, each ending in a newline. For example, a
                    // manufacturer value "A" and model "B" start as "Manufacturer: A\nModel: B\n",
                    // followed by the OS version, API level, Android ID, timezone and country
                    // lines.
                    final String value = MANUFACTURER + deviceInfo.getManufacturer() + NEW_LINE +
                            MODEL + deviceInfo.getModel() + NEW_LINE +
                            OS_VERSION + deviceInfo.getOsVersion() + NEW_LINE +
                            API_LEVEL + deviceInfo.getApiLevel() + NEW_LINE +
                            ANDROID_ID + deviceInfo.getAndroidId() + NEW_LINE +
                            TIME_ZONE + deviceInfo.getTimezone() + NEW_LINE +
                            COUNTRY + deviceInfo.getCountry() + NEW_LINE;

                    // The view is looked up on the worker thread, but setText is posted to the UI
                    // thread, because views may only be changed from the thread that created them.
                    final TextView deviceInfoText = findViewById(R.id.deviceInfoText);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                deviceInfoText.setText(value);
                            } catch (final Exception e) {
                                Objects.requireNonNull(ExceptionUtil.getInstance());
                                crashlyticsUtil.e(LOG_TAG, "Exception", e);
                            }
                        }
                    });
                    FDL.d(LOG_TAG, FOUND);
                }
            } catch (final Exception e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    }
}
