/*
 * Reports the device's telephony state (phone and network type, cell ids, operator, data settings,
 * roaming, signal level and call state) as ints or labels, with fallbacks such as -1, EMPTY or
 * UNKNOWN when the service or data is missing. Most getters go through getMgr, which fetches the
 * TelephonyManager once and registers, on the main thread, a listener that caches RSSI and call
 * state in mRssi and mCallState. Until that listener's first callbacks arrive, those getters
 * return the field defaults. Roaming is handled separately: the first getRoaming call that finds a
 * manager starts one looper thread that writes mRoamingState on each service-state change. The
 * *Str methods wrap the int getters and map their values to labels.
 */
package nielsen.metersdk.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.Objects;

import nielsen.metersdk.fdl.FDL;

public class TelephonyStatus {

    /**
     * Built during class initialisation through the private constructor, so every caller shares
     * one set of cached telephony state.
     */
    private static final TelephonyStatus instance = new TelephonyStatus();
    private static final String TAG = "NMS:TelephonyStatus";
    private final CommonStrings commonStrings = CommonStrings.getInstance();

    public static TelephonyStatus getInstance() {
        return instance;
    }

    private final String GSM = "GSM";
    private final String CDMA = "CDMA";
    private final String UNKNOWN = "UNKNOWN";

    private final String GPRS = "GPRS";
    private final String ONE_X_RTT = "1xRTT";
    private final String EHRPD = "EHRPD";
    private final String EVDO_0 = "EVDO_0";
    private final String EVDO_A = "EVDO_A";
    private final String EVDO_B = "EVDO_B";
    private final String HSDPA = "HSDPA";
    private final String HSPA = "HSPA";
    private final String HSPAP = "HSPAP";
    private final String HSUPA = "HSUPA";
    private final String IDEN = "IDEN";
    private final String LTE = "LTE";
    private final String UMTS = "UMTS";

    private final String OFF_HOOK = "OffHook";
    private final String RINGING = "Ringing";
    private final String IDLE = "Idle";
    private final String GET_ROAMING = "getRoaming: ";

    /**
     * These are the values held in mRoamingState; getRoamingStr switches on the literals 0 and 1,
     * which match ROAMING_FALSE and ROAMING_TRUE.
     */
    public final int ROAMING_TRUE = 1;
    public final int ROAMING_FALSE = 0;
    public final int ROAMING_UNKNOWN = -1;

    private TelephonyStatus() {
    }

    /**
     * Assigned at most once, inside getMgr; it stays null while the system returns no telephony
     * service, so each later getter call tries again.
     */
    private TelephonyManager mManager = null;
    /**
     * Set only after the roaming thread has been started. It is read without the lock as a fast
     * path and read again under roamingLockObject before a thread is started.
     */
    private boolean subscribedToRoamingState;
    // Last known RSSI
    protected int mRssi = -1;
    // Last known call state
    protected int mCallState = 0;
    /**
     * Holds the listener that getMgr registers on the main thread; it is assigned only inside the
     * posted task.
     */
    private TelephonyStateListener mListener = null;
    /**
     * Starts at ROAMING_UNKNOWN and is overwritten only by the service-state callback on the
     * roaming thread.
     */
    private int mRoamingState = -1;
    private final BooleanUtil booleanUtil = BooleanUtil.getInstance();


    /**
     * Fetches the manager once and registers the call-state and signal listener with it. Being
     * synchronized keeps concurrent first calls from registering twice. A null system service
     * leaves mManager null, so the next call tries again. The listener needs a Looper, so it is
     * made and registered on the main thread, whatever thread asks first.
     */
    private synchronized TelephonyManager getMgr(Context context) {
        if (mManager == null) {
            mManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != mManager) {
                final TelephonyManager manager = mManager;
                new Handler(Looper.getMainLooper()).post(() -> {
                    mListener = new TelephonyStatus.TelephonyStateListener();
                    manager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                });
            }
        }
        return mManager;
    }

    public int getRoaming(Context context) {
        // Fast path: once subscribed, calls skip straight to returning the cached state.
        if (!subscribedToRoamingState) {
            // This gets the service directly rather than through getMgr, so it does not cause the
            // signal and call-state listener to be registered.
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telMgr) {
                synchronized (roamingLockObject) {
                    // Second check under the lock. A caller that waited while another thread
                    // started the listener returns the cached value instead of starting a second
                    // thread.
                    if (subscribedToRoamingState) {
                        FDL.d(TAG, GET_ROAMING + mRoamingState);
                        return mRoamingState;
                    }
                    FDL.d(TAG, GET_ROAMING);
                    Runnable runnable = new Runnable() {
                        private final String TAG = "NMS:TelephonyStatus:Runnable";

                        @Override
                        public void run() {
                            try {
                                Objects.requireNonNull(AndroidConstants.getInstance());
                                FDL.d(TAG, "onStart");
                                // Gives this new thread a message queue. A PhoneStateListener
                                // created here delivers its callbacks through this thread's
                                // Looper.
                                Looper.prepare();
                                telMgr.listen(new PhoneStateListener() {
                                    private final String TAG = "NMS:TelephonyStatus:Runnable:PhoneStateListener";

                                    @Override
                                    public void onServiceStateChanged(ServiceState state) {
                                        super.onServiceStateChanged(state);
                                        // Only a state of STATE_IN_SERVICE yields a definite
                                        // answer (roaming gives 1, not roaming gives 0). Any other
                                        // service state stores -1.
                                        if (state.getState() == ServiceState.STATE_IN_SERVICE) {
                                            if (state.getRoaming()) {
                                                mRoamingState = ROAMING_TRUE;
                                            } else {
                                                mRoamingState = ROAMING_FALSE;
                                            }
                                        } else {
                                            mRoamingState = ROAMING_UNKNOWN;
                                        }
                                        FDL.d(TAG, GET_ROAMING + mRoamingState);
                                    }
                                }, PhoneStateListener.LISTEN_SERVICE_STATE);
                                // Blocks and dispatches service-state callbacks on this thread;
                                // the lines after it run only once the looper quits.
                                Looper.loop();
                                Objects.requireNonNull(AndroidConstants.getInstance());
                                FDL.d(TAG, "onStop");
                            } catch (Exception e) {
                                Objects.requireNonNull(ExceptionUtil.getInstance());
                                FDL.e(TAG, "Exception", e);
                            }
                        }
                    };
                    Thread thread = NielsenThreadFactory.getInstance().getInstance(runnable, "NMS:TelephonyStatus");
                    thread.start();
                    // Set after start() while the lock is still held, so a caller queued on the
                    // lock sees it at its second check.
                    subscribedToRoamingState = true;
                }
            }
        }
        FDL.d(TAG, GET_ROAMING + mRoamingState);
        // On the call that starts the thread, this usually returns -1, because the first callback
        // has not yet run.
        return mRoamingState;
    }

    public String getRoamingStr(Context context) {
        int roaming = getRoaming(context);

        // 0 maps to booleanUtil.FALSE and 1 to booleanUtil.TRUE. -1 or any other value gives
        // "UNKNOWN".
        switch (roaming) {
            case 0:
                return Objects.requireNonNull(booleanUtil).FALSE;
            case 1:
                return Objects.requireNonNull(booleanUtil).TRUE;
            default:
                return UNKNOWN;
        }
    }

    public boolean getData(Context context) {
        TelephonyManager mgr = getMgr(context);
        // With no manager this reports false rather than failing.
        boolean dataEnabled = mgr != null && mgr.isDataEnabled();
        return dataEnabled;
    }

    public boolean getDataRoaming(Context context) {
        boolean ret = false;

        try {
            // Any nonzero setting counts as enabled. A missing setting falls through with ret
            // still false.
            int setting = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING);
            ret = (setting != 0);
        } catch (Settings.SettingNotFoundException ex) {
            // Settings.Secure.DATA_ROAMING seems to be missing on some devices
            //  In which case, assume Data Roaming is 'off' (value of 0)
            FDL.e(TAG, "Cannot get DATA_ROAMING setting - suggest it's 'off'");
        }

        return ret;
    }


    public int getPhoneType(Context context) {
        TelephonyManager mgr = getMgr(context);
        // Falls back to PHONE_TYPE_NONE when no manager is available, so getPhoneTypeStr then
        // returns UNKNOWN.
        return mgr == null ? (TelephonyManager.PHONE_TYPE_NONE) : (mgr.getPhoneType());
    }

    public int getCellId(Context context) {
        try {
            // The catch covers every failure, including a ClassCastException when the location is
            // a CdmaCellLocation, and returns -1. getMgr is called twice here; the second call
            // returns the cached manager.
            GsmCellLocation loc = (GsmCellLocation) (getMgr(context) == null ? (null) : (getMgr(context).getCellLocation()));
            if (null == loc) {
                return -1;
            }

            return loc.getCid();
        } catch (Exception e) {
            return -1;
        }
    }

    public int getSid(Context context) {
        try {
            // Same pattern as getCellId, but for CDMA: a GsmCellLocation fails the cast and the
            // method yields -1.
            CdmaCellLocation loc = (CdmaCellLocation) (getMgr(context) == null ? (null) : (getMgr(context).getCellLocation()));
            if (null == loc) {
                return -1;
            }

            return loc.getSystemId();
        } catch (Exception e) {
            return -1;
        }
    }

    public int getNid(Context context) {
        try {
            // Same CDMA cast as getSid. Null, a wrong location type or any exception gives -1.
            CdmaCellLocation loc = (CdmaCellLocation) (getMgr(context) == null ? (null) : (getMgr(context).getCellLocation()));
            if (null == loc) {
                return -1;
            }

            return loc.getNetworkId();
        } catch (Exception e) {
            return -1;
        }
    }

    public int getBsId(Context context) {
        try {
            // Same CDMA cast as getSid. Null, a wrong location type or any exception gives -1.
            CdmaCellLocation loc = (CdmaCellLocation) (getMgr(context) == null ? (null) : (getMgr(context).getCellLocation()));
            if (null == loc) {
                return -1;
            }

            return loc.getBaseStationId();
        } catch (Exception e) {
            return -1;
        }
    }

    public String getMccMnc(Context context) {
        TelephonyManager mgr = getMgr(context);
        // Returns commonStrings.EMPTY only when there is no manager; otherwise the manager's
        // operator string is passed through as returned.
        return null == mgr ? (Objects.requireNonNull(commonStrings).EMPTY) : (mgr.getNetworkOperator());
    }

    public int getNetworkType(Context context) {
        TelephonyManager mgr = getMgr(context);
        // Falls back to NETWORK_TYPE_UNKNOWN, which getNetworkTypeStr maps to UNKNOWN.
        return mgr == null ? (TelephonyManager.NETWORK_TYPE_UNKNOWN) : (mgr
                .getNetworkType());
    }

    public int getRssi(Context context) {
        // getMgr is called only to make sure the listener is registered. The value is whatever the
        // listener last stored, or -1 before its first signal callback.
        getMgr(context);
        return mRssi;
    }

    public int getCallState(Context context) {
        // As in getRssi, the call only ensures registration. The result stays 0 until a call-state
        // callback arrives.
        getMgr(context);
        return mCallState;
    }

    public String getCallStateStr(Context context) {
        int phone = getCallState(context);
        // Any state other than OFFHOOK or RINGING, including the initial 0, is reported as Idle.
        switch (phone) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return OFF_HOOK; // 2
            case TelephonyManager.CALL_STATE_RINGING:
                return RINGING; // 1
            default:
                return IDLE; // 0
        }
    }

    public String getPhoneTypeStr(Context context) {
        int phone = getPhoneType(context);
        switch (phone) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return GSM;
            case TelephonyManager.PHONE_TYPE_CDMA:
                return CDMA;
            default:
                return UNKNOWN;
        }
    }

    public String getNetworkOperatorName(Context context) {
        String name = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // Only GSM and CDMA phones set a name; any other phone type leaves it null. A CDMA
                // phone with a null or empty operator name gets "CDMA". The method also returns
                // null when there is no manager or an exception is caught.
                switch (manager.getPhoneType()) {
                    case TelephonyManager.PHONE_TYPE_GSM:
                        name = manager.getNetworkOperatorName();
                        break;
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        name = manager.getNetworkOperatorName();
                        if (null == name || name.length() <= 0) {
                            name = CDMA;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(TAG, "Exception", e);

        }

        return name;
    }

    public String getNetworkTypeStr(Context context) {
        int network = getNetworkType(context);
        // Network types without a case here fall to the default and are reported as UNKNOWN.
        switch (network) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return GPRS; // 1
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return UMTS; // 3
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return CDMA; // 4
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return EVDO_0; // 5
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return EVDO_A; // 6
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return ONE_X_RTT; // 7
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return HSDPA; // 8
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return HSUPA; // 9
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return HSPA; // 10
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return IDEN; // 11
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return EVDO_B; // 12
            case TelephonyManager.NETWORK_TYPE_LTE:
                return LTE; // 13
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return EHRPD; // 14
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return HSPAP; // 15
            default:
                return UNKNOWN;
        }
    }

    /**
     * Writes the outer instance's mRssi and mCallState. It receives callbacks on the main thread,
     * because getMgr registers it there.
     */
    public class TelephonyStateListener extends PhoneStateListener {
        public TelephonyStateListener() {
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (signalStrength.isGsm()) {
                int level = signalStrength.getGsmSignalStrength();
                // GSM strength is a 0–31 scale converted to dBm by 2·level − 113. For example,
                // level 20 gives −73 and level 0 gives −113. Anything outside 0–31 stores -1.
                if (level >= 0 && level <= 31) {
                    mRssi = level * 2 - 113; // -> dBm
                } else {
                    mRssi = -1;
                }
            } else {
                // For a non-GSM signal, the lower of the CDMA and EVDO dBm values is stored; for
                // example, −90 and −100 give −100.
                mRssi = (signalStrength.getCdmaDbm() < signalStrength.getEvdoDbm()) ? (signalStrength.getCdmaDbm()) : (signalStrength.getEvdoDbm());
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Stores the raw TelephonyManager CALL_STATE_* value that getCallStateStr maps to a
            // label.
            mCallState = state;
        }
    }

    /**
     * Instance field initialisers run before the constructor body, so this lock exists before any
     * getRoaming call, even though it is declared last.
     */
    private final Object roamingLockObject = new Object();
}
