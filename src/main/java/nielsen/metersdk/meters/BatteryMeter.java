/*
 * Records battery and dock events as rows in the "battery" database table while the meter is
 * started. onStart registers two receivers, one for battery-change broadcasts and one for dock
 * events, and onStop unregisters them. On each broadcast the code rebuilds a BatteryState from the
 * sticky battery and dock intents with getBatteryState. It then decides whether the change is
 * worth a row: a plug change, entering charging, reaching full while plugged, or a level change
 * while discharging. putBatteryState copies the snapshot into ContentValues before each insert.
 * Three instance fields remember the last plug value, state label and level, so repeated
 * broadcasts do not write duplicate rows.
 */
package nielsen.metersdk.meters;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Objects;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbAdapterInterface;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.Meter;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;

/**
 * Extends the shared Meter base, which calls onStart and onStop and supplies m_Context for
 * registering receivers and opening the database adapter.
 */
public class BatteryMeter extends Meter {
    public static final String LOG_TAG = "NMS:BatteryMeter";
    /**
     * Dock-state codes for low-end and high-end desk docks, compared directly in getDockType and
     * mapped there to DOCK_ANALOG and DOCK_DIGITAL.
     */
    private static final int EXTRA_DOCK_STATE_HE_DESK = 4;
    private static final int EXTRA_DOCK_STATE_LE_DESK = 3;
    public static final String SCALE_STRING = "scale";
    /**
     * Lower bounds of the level bands in logBatteryLevel, in percent after scaling to SCALE: 66
     * and up is high, 33 to 65 medium, 10 to 32 low, and below 10 critical.
     */
    private final int HIGH_LEVEL = 66;
    private final int MEDIUM_LEVEL = 33;
    private final int LOW_LEVEL = 10;
    /**
     * Minimum change in scaled level before a discharging reading is logged again; with 1, any
     * change of one point or more produces a row.
     */
    private final int BATTERY_LEVEL_IGNORE_THRESHOLD = 1;
    private final int SCALE = 100;
    private final int INVALID_SCALE = -1;
    private final int INVALID_LEVEL = -1;
    private final int INVALID_PLUGGED = -1;
    private final String PLUGGED_STRING = "plugged";
    private final String SOURCE_AC = "AC";
    private final String SOURCE_USB = "USB";
    private final String FULLY_CHARGED = "fullyCharged";
    private final String HIGH = "high";
    private final String MEDIUM = "medium";
    private final String LOW = "low";
    private final String CRITICAL = "critical";
    private final String CHARGING = "charging";
    private final String DOCK_DOCKED = "docked";
    private final String DOCK_UNDOCKED = "undocked";
    private final String CHARGER_IN = "Charger in";
    private final String CHARGER_OUT = "Charger out";
    private final String DISCHARGING = "Discharging";
    private final String ANALOG = "ANALOG";
    private final String DIGITAL = "DIGITAL";
    private final String CAR = "CAR";
    private final String DESK = "DESK";
    private final String BATTERY_STATUS_CHARGING = "BATTERY_STATUS_CHARGING";
    private final String BATTERY_HEALTH_DEAD = "BATTERY_HEALTH_DEAD";
    private final String BATTERY_STATUS_FULL = "BATTERY_STATUS_FULL";
    private final String LOGGING_LOW_EVENT = "Logging LOW event.";
    private final String LOGGING_CRITICAL_EVENT = "Logging CRITICAL event.";
    private final String LOG_BATTERY_LEVEL = "logBatteryLevel: ";
    private final String PUT_BATTERY_STATE = "putBatteryState";
    /**
     * Set to true only when the last logged discharge level fell in the critical band, and reset
     * to false by every other band.
     */
    private boolean battery_critical = false;

    {
        // Runs during construction and throws NullPointerException if the shared strings singleton
        // is unavailable, so the meter cannot be built without it.
        Objects.requireNonNull(CommonStrings.getInstance());
    }

    /**
     * Last state label seen by the battery receiver; it lets the charging and fully-charged rows
     * be written once per entry into that state rather than on every broadcast.
     */
    private String currentBatteryState = "Unknown";
    /**
     * Starts at Integer.MIN_VALUE, so the first discharging reading always differs from it by more
     * than the threshold and is logged.
     */
    private int previousBatteryLevel = Integer.MIN_VALUE;
    /**
     * Starts at -1, the same value getBatteryState uses when the plugged extra is missing, so the
     * first broadcast with a real plug value always writes a charger row.
     */
    private int currentBatteryPlug = -1;

    /**
     * Handles battery-change broadcasts, including the sticky one delivered right after
     * registration. It ignores the broadcast's own extras and re-reads the current state through
     * getBatteryState.
     */
    private final BroadcastReceiver m_BatteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, final Intent intent) {
            try {
                // The action is compared against the constant on the intent side, so a broadcast
                // with a null action throws here and lands in the outer catch.
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // A fresh snapshot is taken for each broadcast, and every branch below logs
                    // from this one snapshot.
                    BatteryState batteryState = getBatteryState();
                    //When plunged changed, event_type will be report as "Charger in"/"Charger out"
                    if (currentBatteryPlug != batteryState.plugged) {
                        // Any nonzero plug value, including ones getBatteryState does not
                        // recognise, counts as charger in; only 0 counts as out. For example, a
                        // change from 2 to 0 writes "Charger out".
                        String eventType = CHARGER_OUT;
                        if (batteryState.plugged != 0) {
                            eventType = CHARGER_IN;
                        }
                        // The insert runs on a new thread named "battery", so the receiver
                        // callback does not wait on the database. Any failure is only logged
                        // inside that thread.
                        final DbAdapterInterface dbAdapter = DbAdapter.getDbAdapter(ctx);
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put("event_type", eventType);
                        putBatteryState(batteryState, contentValues);
                        Runnable runnable = new Runnable() {
                            public void run() {
                                try {
                                    dbAdapter.insertData("battery", contentValues);
                                } catch (Exception e) {
                                    Objects.requireNonNull(ExceptionUtil.getInstance());
                                    FDL.e(LOG_TAG, "Exception", e);
                                }
                            }
                        };
                        NielsenThreadFactory.getInstance().getInstance(runnable, "battery").start();
                        // Updated after the thread is started, so the next broadcast compares
                        // against this plug value even if the insert has not finished or has
                        // failed.
                        currentBatteryPlug = batteryState.plugged;
                    }

                    // Only the charging and full statuses have their own branches. Discharging,
                    // not charging and unknown statuses, and the BATTERY_STATUS_UNKNOWN default
                    // when the extra is missing, all fall through to level logging.
                    switch (batteryState.status) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            FDL.d(LOG_TAG, BATTERY_STATUS_CHARGING);
                            // Writes a "charging" row only when the previous broadcast left a
                            // different state label, so a long charge produces one row rather than
                            // one per broadcast.
                            if (currentBatteryState != CHARGING) {
                                // This would ask DB to log a singular event for charging state.
                                final DbAdapterInterface dbAdapter = DbAdapter.getDbAdapter(ctx);
                                final ContentValues contentValues = new ContentValues();
                                contentValues.put("event_type", CHARGING);
                                putBatteryState(batteryState, contentValues);
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        try {
                                            dbAdapter.insertData("battery", contentValues);
                                        } catch (Exception e) {
                                            Objects.requireNonNull(ExceptionUtil.getInstance());
                                            FDL.e(LOG_TAG, "Exception", e);
                                        }
                                    }
                                };
                                NielsenThreadFactory.getInstance().getInstance(runnable, "battery").start();
                            }
                            currentBatteryState = CHARGING;
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            // This would ask DB to log a singular event for full battery charged state event,
                            // By checking previous state for doubly sent event.
                            // and if not sending "charger out" command.
                            FDL.d(LOG_TAG, BATTERY_STATUS_FULL);
                            // Also requires a nonzero plug value, so a full status reported while
                            // unplugged updates the state label without writing a row.
                            if (currentBatteryState != FULLY_CHARGED && batteryState.plugged != 0) {
                                final DbAdapterInterface dbAdapter = DbAdapter.getDbAdapter(ctx);
                                final ContentValues contentValues = new ContentValues();
                                contentValues.put("event_type", FULLY_CHARGED);
                                putBatteryState(batteryState, contentValues);
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        try {
                                            dbAdapter.insertData("battery", contentValues);
                                        } catch (Exception e) {
                                            Objects.requireNonNull(ExceptionUtil.getInstance());
                                            FDL.e(LOG_TAG, "Exception", e);
                                        }
                                    }
                                };
                                NielsenThreadFactory.getInstance().getInstance(runnable, "battery").start();
                            }
                            // Set even when no row was written, so reconnecting the charger while
                            // the status stays full does not produce a fullyCharged row.
                            currentBatteryState = FULLY_CHARGED;
                            break;
                        default:
                            // Switching to Discharging here re-arms the charging and fully-charged
                            // branches for their next entry.
                            currentBatteryState = DISCHARGING;
                            logBatteryLevel(batteryState);
                            break;
                    }
                }
            } catch (Exception e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                FDL.e(LOG_TAG, "Exception", e);
            }

        }
    };

    /**
     * Handles dock broadcasts and writes one "docked" or "undocked" row per broadcast, with no
     * de-duplication against earlier dock events.
     */
    private final BroadcastReceiver mDockStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null && action.equals(Intent.ACTION_DOCK_EVENT)) {
                    BatteryState batteryState = getBatteryState();
                    // Replaces the dock type read from the sticky dock intent with the one carried
                    // by this broadcast, so the row reflects the event being handled.
                    batteryState.dockType = getDockType(intent);
                    String eventType;
                    if (batteryState.dockType == DOCK_TYPE.DOCK_NONE) {
                        eventType = DOCK_UNDOCKED;
                    }else{
                        eventType = DOCK_DOCKED;
                    }
                    final DbAdapterInterface dbAdapter = DbAdapter.getDbAdapter(context);
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("event_type", eventType);
                    putBatteryState(batteryState, contentValues);
                    // Unlike the charging rows, this insert runs on the receiver's own thread, and
                    // a failure is caught and logged below.
                    dbAdapter.insertData("battery", contentValues);
                }
            }catch (Exception e) {
                Objects.requireNonNull(ExceptionUtil.getInstance());
                FDL.e(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Dock categories stored in BatteryState; DOCK_NONE is the default and is also used for
     * unknown or missing dock codes.
     */
    public enum DOCK_TYPE {
        DOCK_NONE,
        DOCK_ANALOG,
        DOCK_DIGITAL,
        DOCK_CAR,
        DOCK_DESK
    }

    /**
     * Pairs each platform battery-health code with the label that is stored in the health column
     * through toString.
     */
    public enum BATTERY_HEALTH_STATE {
        BATTERY_HEALTH_UNKNOWN(BatteryManager.BATTERY_HEALTH_UNKNOWN, "health_unknown"),
        BATTERY_HEALTH_GOOD(BatteryManager.BATTERY_HEALTH_GOOD, "health_good"),
        BATTERY_HEALTH_OVERHEAT(BatteryManager.BATTERY_HEALTH_OVERHEAT, "health_overheat"),
        BATTERY_HEALTH_DEAD(BatteryManager.BATTERY_HEALTH_DEAD, "health_dead"),
        BATTERY_HEALTH_OVER_VOLTAGE(BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, "health_over_voltage"),
        BATTERY_HEALTH_UNSPECIFIED_FAILURE(BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, "health_failture"),
        BATTERY_HEALTH_COLD(BatteryManager.BATTERY_HEALTH_COLD, "health_cold");

        private final int id;

        public int getValue() {
            return this.id;
        }

        /**
         * Order matters: convert indexes this array by code minus one, so the entries must follow
         * the platform codes in ascending order from BATTERY_HEALTH_UNKNOWN.
         */
        private static final BATTERY_HEALTH_STATE values[] = { BATTERY_HEALTH_UNKNOWN,
                BATTERY_HEALTH_GOOD,
                BATTERY_HEALTH_OVERHEAT,
                BATTERY_HEALTH_DEAD,
                BATTERY_HEALTH_OVER_VOLTAGE,
                BATTERY_HEALTH_UNSPECIFIED_FAILURE,
                BATTERY_HEALTH_COLD };

        private final String name;

        BATTERY_HEALTH_STATE(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString(){
            return this.name;
        }

        /**
         * Maps a platform health code to an entry by position. For example, BATTERY_HEALTH_GOOD
         * (2) reads index 1 and gives health_good, while 0 or any code past the table throws an
         * index exception and yields BATTERY_HEALTH_UNKNOWN.
         */
        public static BATTERY_HEALTH_STATE convert(int value) {
            try {
                return values[value - 1];
            } catch (Exception e) {
                return BATTERY_HEALTH_UNKNOWN;
            }
        }
    }

    /**
     * Mutable snapshot filled by getBatteryState and read by putBatteryState and the receivers.
     * Fields left unset keep Java defaults, so a snapshot taken when no battery intent is
     * available has level 0, plugged 0 and null strings.
     */
    public class BatteryState {
        String batteryHealth;
        int batteryLevel;
        int batteryVoltage;
        String batteryTechnology;
        int batteryTemperature;
        int plugged;
        String chargerSource;
        int status;
        /**
         * Initialised to DOCK_NONE so a snapshot returned early, before any dock lookup, still
         * carries a usable dock type.
         */
        BatteryMeter.DOCK_TYPE dockType = DOCK_TYPE.DOCK_NONE;
    }

    /**
     * Passes LOG_TAG and a null third argument to the Meter base; the receivers are not registered
     * until onStart.
     */
    public BatteryMeter(Context context) {
        super(LOG_TAG, context, null);
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Registers both receivers on the Meter's context. If the first registration throws,
            // the dock receiver is not registered and the error is only logged.
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            m_Context.registerReceiver(m_BatteryLevelReceiver, batteryLevelFilter);
            IntentFilter dockStateFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
            m_Context.registerReceiver(mDockStateReceiver, dockStateFilter);
        } catch (Exception e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(LOG_TAG, "Exception", e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Unregistering a receiver that was never registered throws; the exception is caught
            // and logged, but it also skips the dock receiver if it comes from the first call.
            m_Context.unregisterReceiver(m_BatteryLevelReceiver);
            m_Context.unregisterReceiver(mDockStateReceiver);
        } catch (Exception e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(LOG_TAG, "Exception", e);
        }
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
    }

    private DOCK_TYPE getDockType(Intent intent) {
        if (intent == null) {
            return DOCK_TYPE.DOCK_NONE;
        }
        // A missing dock extra defaults to 0, which is EXTRA_DOCK_STATE_UNDOCKED, so it maps to
        // DOCK_NONE.
        switch (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, 0)) {
            case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                return DOCK_TYPE.DOCK_NONE;
            case Intent.EXTRA_DOCK_STATE_DESK:
                return DOCK_TYPE.DOCK_DESK;
            case Intent.EXTRA_DOCK_STATE_CAR:
                return DOCK_TYPE.DOCK_CAR;
            case EXTRA_DOCK_STATE_LE_DESK:
                return DOCK_TYPE.DOCK_ANALOG;
            case EXTRA_DOCK_STATE_HE_DESK:
                return DOCK_TYPE.DOCK_DIGITAL;
            default:
                return DOCK_TYPE.DOCK_NONE;
        }
    }


    /**
     * Builds a snapshot on demand and is also called by each receiver. It returns the default
     * snapshot when the battery intent cannot be read.
     */
    public BatteryState getBatteryState () {
        BatteryState batteryState = new BatteryState();
        Intent batteryIntent = null;

        try {
            // Registering with a null receiver only returns the current sticky battery intent and
            // leaves nothing registered, so nothing needs to be unregistered.
            batteryIntent = m_Context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(LOG_TAG, "Exception", e);
        }

        // Early return leaves the default level 0, plugged 0 and dock DOCK_NONE, which the battery
        // receiver treats as charger out and, outside charging or full status, as a discharging
        // level of 0.
        if (batteryIntent == null) {
            return batteryState;
        }

        // Missing scale or level extras fall back to -1, which the scaling step below turns into a
        // level of 0.
        int scale = batteryIntent.getIntExtra(SCALE_STRING, INVALID_SCALE);
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, INVALID_LEVEL);
        //Get battery voltage
        batteryState.batteryVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Integer.MIN_VALUE);
        //Get battery health information.
        BATTERY_HEALTH_STATE healthState = BATTERY_HEALTH_STATE.convert(batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
        batteryState.batteryHealth = healthState.toString();
        //Get battery Technology information
        batteryState.batteryTechnology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        batteryState.batteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);

        //Get battery Plugged information
        batteryState.plugged = batteryIntent.getIntExtra(PLUGGED_STRING, INVALID_PLUGGED);
        // Only USB and AC get a charger_source label. Unplugged leaves it null, and any other
        // value, including the -1 fallback, is only logged, so the column is omitted from the row.
        switch(batteryState.plugged) {
            case BatteryManager.BATTERY_PLUGGED_USB:
                batteryState.chargerSource = SOURCE_USB;
                break;

            case BatteryManager.BATTERY_PLUGGED_AC:
                batteryState.chargerSource = SOURCE_AC;
                break;
            case 0:
                batteryState.chargerSource = null;
                break;
            default:
                FDL.d(LOG_TAG, "Unknown charger state:" + batteryState.plugged);
                break;

        }

        //Get battery current status information
        batteryState.status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        if(healthState == BATTERY_HEALTH_STATE.BATTERY_HEALTH_DEAD) {
            FDL.d(LOG_TAG, BATTERY_HEALTH_DEAD);
        }

        // Scales the raw level to 0-100 with integer division. For example, level 45 on scale 50
        // gives 45 * 100 / 50 = 90, and a missing or invalid scale or level gives 0.
        batteryState.batteryLevel = ((scale > 0) && (level >= 0)) ? level * SCALE / scale : 0;

        try {
            // Reuses batteryIntent for the sticky dock intent, which is null when no dock
            // broadcast has been sent. If this call throws, the variable still holds the battery
            // intent, whose missing dock extra maps to DOCK_NONE.
            batteryIntent = m_Context.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
        } catch (Exception e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(LOG_TAG, "Exception", e);
        }

        batteryState.dockType = getDockType(batteryIntent);

        return batteryState;
    }

    /**
     * Called only from the discharging branch, and it inserts on the caller's thread.
     * previousBatteryLevel is updated before the insert, so a failed insert is not retried for the
     * same level.
     */
    private void logBatteryLevel(BatteryState batteryState) {
        int batteryLevel = batteryState.batteryLevel;

        if (Math.abs(this.previousBatteryLevel - batteryLevel) >= BATTERY_LEVEL_IGNORE_THRESHOLD) {
            previousBatteryLevel = batteryLevel;
            FDL.d(LOG_TAG, LOG_BATTERY_LEVEL + batteryLevel);
            String eventType = null;
            // Classifies the level into one band. For example, 40 is below 66 and at least 33, so
            // the row is "medium", and 9 is below 10, so the row is "critical" and
            // battery_critical becomes true.
            if (batteryLevel >= HIGH_LEVEL) {
                eventType = HIGH;
                battery_critical = false;
            } else if (batteryLevel < HIGH_LEVEL && batteryLevel >= MEDIUM_LEVEL) {
                eventType = MEDIUM;
                battery_critical = false;
            } else if (batteryLevel < MEDIUM_LEVEL && batteryLevel >= LOW_LEVEL) {
                FDL.d(LOG_TAG, LOGGING_LOW_EVENT);
                eventType = LOW;
                battery_critical = false;
            } else if (batteryLevel < LOW_LEVEL) {
                FDL.d(LOG_TAG, LOGGING_CRITICAL_EVENT);
                eventType = CRITICAL;
                battery_critical = true;
            }

            // Every integer level falls into one of the four bands above, so eventType is set
            // whenever the threshold check passes.
            if (eventType != null) {
                final DbAdapterInterface dbAdapter = DbAdapter.getDbAdapter(m_Context);
                final ContentValues contentValues = new ContentValues();
                contentValues.put("event_type", eventType);
                putBatteryState(batteryState, contentValues);
                dbAdapter.insertData("battery", contentValues);
            }
        }
    }

    /**
     * Adds the shared columns to a row whose event_type the caller has already set, so callers
     * must put event_type themselves. Temperature, voltage and level are stored as integers
     * exactly as read.
     */
    public void putBatteryState(BatteryState batteryState, ContentValues contentValues) {
        FDL.d(LOG_TAG, PUT_BATTERY_STATE);
        contentValues.put("level", batteryState.batteryLevel);
        contentValues.put("voltage", batteryState.batteryVoltage);
        contentValues.put("health", batteryState.batteryHealth);
        contentValues.put("technology", batteryState.batteryTechnology);
        contentValues.put("temperature", batteryState.batteryTemperature);
        // No dock_type column is written for DOCK_NONE, so an undocked row carries no dock_type
        // value.
        if(batteryState.dockType != null) {
            switch (batteryState.dockType) {
                case DOCK_ANALOG:
                    contentValues.put("dock_type", ANALOG);
                    break;
                case DOCK_DIGITAL:
                    contentValues.put("dock_type", DIGITAL);
                    break;
                case DOCK_CAR:
                    contentValues.put("dock_type", CAR);
                    break;
                case DOCK_DESK:
                    contentValues.put("dock_type", DESK);
                default:
                    break;
            }
        }
        // Omits charger_source when the device is unplugged or the plug value is not USB or AC.
        if (batteryState.chargerSource != null) {
            contentValues.put("charger_source", batteryState.chargerSource);
        }
        // Stamps each row with the device wall-clock time in milliseconds at the moment the row is
        // built, not when a background insert actually runs.
        contentValues.put("device_time", System.currentTimeMillis());
    }
}
