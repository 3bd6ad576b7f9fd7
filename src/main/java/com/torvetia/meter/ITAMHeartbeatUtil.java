/*
 * Sends a "heartbeat" broadcast carrying a reason string. Four variants differ only in the
 * conditions they wait for before sending. Each variant looks up the main service class from the
 * factory's current login helper, checks whether that service is running and usually reads the
 * stored meter state string. When its condition holds it broadcasts on a new thread. Otherwise it
 * starts the service if needed and, on another thread, sleeps and calls itself again. Each retry
 * re-evaluates everything from scratch, so attempts share nothing except the singleton's
 * preference helpers.
 */
package com.torvetia.meter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvetia.meter.utilities.PLVUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.MeterSdkCommand;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;

public class ITAMHeartbeatUtil {
  private final String LOG_TAG = "NMS:ITAMHeartbeatUtil";
  private static final  ITAMHeartbeatUtil instance = new ITAMHeartbeatUtil();

  /**
   * Preference store that the heartbeat methods read the meter state string from and that
   * clearLastHeartbeat writes to.
   */
  private final MeterSdkParams meterSdkParams;
  private final MeterSdkNames meterSdkNames;

  public ITAMHeartbeatUtil() {
    meterSdkParams = MeterSdkParams.getInstance();
    meterSdkNames = MeterSdkNames.getInstance();
  }

  public static ITAMHeartbeatUtil getInstance(){
    return instance;
  }

  /**
   * Broadcasts only when the service is running and the stored state equals
   * ODM_METER_STATE_METER_OFF. Any other state, a missing state or a stopped service leads to a
   * retry, and the whole method is skipped when the panelist check below gates it out.
   */
  public void sendHeartbeat(Context ctx, EMMHeartbeatReason reason) {
    MeterSdkCommand meterSdkCommand = MeterSdkCommand.getInstance();
    boolean valid = PLVUtil.getInstance().validatePanelist(ctx, LOG_TAG);
    valid = !valid;
    String lastString = "reason:" + reason +
            ":" +
            valid;

    Log.d(LOG_TAG, lastString);
    if(valid){
      // Read fresh on each attempt, so a retry sees a state written after the service started. A
      // null value, for example after LoginHelperFactory clears it for the iTAM market, never
      // matches and sends the call down the retry path.
      String stateString = meterSdkParams.getStringPref(ctx,
              "meter_state_output_string");

      // The factory resolves the helper from its cached start locale, so the service class follows
      // the market chosen at the last factory call.
      Class mainClass = LoginHelperFactory.getInstance().getLoginHelper().getMainServiceClass();
      String serviceName = mainClass.getName();
      Log.d(LOG_TAG, serviceName);
      boolean active = MeterSdk.isServiceRunning(ctx, serviceName);

      // compareTo returning 0 is exact string equality here. For example, a running service whose
      // state is the FULLY_FUNCTIONAL text takes the else branch and retries after one second.
      if(active && stateString != null && stateString.compareTo(MeterSdkState.ODM_METER_STATE_METER_OFF.toString()) == 0){

        // active and off
        Runnable r = () -> {
          try {
            FDL.d(LOG_TAG, "heartbeat");
            // The intent names no component, so it goes to whatever receivers listen for the
            // "heartbeat" action. The extra carries the reason's string value, such as "periodic",
            // not the enum constant name.
            Intent intent = new Intent();
            intent.setAction("heartbeat");
            intent.putExtra("reason", reason.value);
            ctx.sendBroadcast(intent);
          }
          catch(Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
          }
        };
        // Runs the broadcast off the calling thread; exceptions are logged inside the runnable and
        // never reach the caller.
        NielsenThreadFactory.getInstance().getInstance(r, LOG_TAG).start();
      }
      else{
        // active was sampled once above. startService is requested only when it was false, and a
        // running service that is merely in the wrong state is left alone.
        if (!active)  {
          // not active
          AndroidConstants.getInstance().startService(ctx, new Intent(ctx, mainClass));
        }
        // wait for the service, then retry
        Runnable r = () -> {
          try {
            FDL.d(LOG_TAG, "waiting");
            // The lambda captures the earlier active value: a stopped service gets 3000 ms to
            // start, while a running one in the wrong state is polled every 1000 ms.
            if(!active) {
              Thread.sleep(3000);
            }
            else {
              Thread.sleep(1000);
            }
            // Recursing starts a whole new check, panelist validation included, and on failure
            // spawns yet another thread, so no retry count exists. The chain ends when the
            // broadcast branch is reached, when validation gates it out, or when an interrupted
            // sleep lands in the catch block.
            sendHeartbeat(ctx, reason);
          }
          catch(Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
          }
        };
        NielsenThreadFactory.getInstance().getInstance(r, LOG_TAG).start();
      }
    }
  }

  /**
   * Same flow as sendHeartbeat, except that any non-null state string is accepted, so it waits
   * only for a running service and for the state preference to exist.
   */
  public void sendITAMHeartbeat(Context ctx, EMMHeartbeatReason reason) {
    MeterSdkCommand meterSdkCommand = MeterSdkCommand.getInstance();
    boolean valid = PLVUtil.getInstance().validatePanelist(ctx, LOG_TAG);
    valid = !valid;
    String lastString = "reason:" + reason +
            ":" +
            valid;

    Log.d(LOG_TAG, lastString);
    if(valid) {

      String stateString = meterSdkParams.getStringPref(ctx,
              "meter_state_output_string");

      Class mainClass = LoginHelperFactory.getInstance().getLoginHelper().getMainServiceClass();
      String serviceName = mainClass.getName();
      Log.d(LOG_TAG, serviceName);
      boolean active = MeterSdk.isServiceRunning(ctx, serviceName);

      // Example: a running service with any stored state broadcasts at once; a running service
      // with a null state sleeps 1000 ms and retries; a stopped service is started and the retry
      // comes after 3000 ms.
      if(active && stateString != null) {
        Runnable r = () -> {
          try {
            FDL.d(LOG_TAG, "heartbeat");
            Intent intent = new Intent();
            intent.setAction("heartbeat");
            intent.putExtra("reason", reason.value);
            ctx.sendBroadcast(intent);
          }
          catch(Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
          }
        };
        NielsenThreadFactory.getInstance().getInstance(r, LOG_TAG).start();
      } else {
        if (!active)  {
          // not active
          AndroidConstants.getInstance().startService(ctx, new Intent(ctx, mainClass));
        }
        // wait for the service, then retry
        Runnable r = () -> {
          try {
            FDL.d(LOG_TAG, "waiting");
            if(!active) {
              Thread.sleep(3000);
            }
            else {
              Thread.sleep(1000);
            }
            sendITAMHeartbeat(ctx, reason);
          }
          catch(Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
          }
        };
        NielsenThreadFactory.getInstance().getInstance(r, LOG_TAG).start();
      }
    }
  }

  /**
   * Skips both the panelist check and the state preference: a running service is all it needs.
   * Otherwise it starts the service and retries every 3000 ms.
   */
  public void sendNCAHeartbeat(Context ctx, EMMHeartbeatReason reason) {
    MeterSdkCommand meterSdkCommand = MeterSdkCommand.getInstance();
    Log.d(LOG_TAG, "reason:" + reason);

    Class mainClass = LoginHelperFactory.getInstance().getLoginHelper().getMainServiceClass();
    String serviceName = mainClass.getName();
    Log.d(LOG_TAG, serviceName);
    boolean active = MeterSdk.isServiceRunning(ctx, serviceName);

    if(active){
      // active
      Runnable r = () -> {
        try {
          FDL.d(LOG_TAG, "heartbeat");
          Intent intent = new Intent();
          intent.setAction("heartbeat");
          intent.putExtra("reason", reason.value);
          ctx.sendBroadcast(intent);
        }
        catch(Exception e) {
          FDL.e(LOG_TAG, "Exception", e);
        }
      };
      NielsenThreadFactory.getInstance().getInstance(r, LOG_TAG).start();
    }
    else{
      // not active
      AndroidConstants.getInstance().startService(ctx, new Intent(ctx, mainClass));

      // wait for the service, then retry
      Runnable r = () -> {
        try {
          FDL.d(LOG_TAG, "waiting");
          // No 1000 ms branch is needed, because this path is reached only when the service was
          // not running.
          Thread.sleep(3000);
          sendNCAHeartbeat(ctx, reason);
        }
        catch(Exception e) {
          FDL.e(LOG_TAG, "Exception", e);
        }
      };
      NielsenThreadFactory.getInstance().getInstance(r, LOG_TAG).start();
    }
  }

  /**
   * Unlike the other variants, the panelist check is part of the send condition rather than a
   * gate. A failed check therefore does not end the call; it keeps retrying at the 1000 ms or 3000
   * ms pace until the check passes.
   */
  public void sendEMMHeartbeat(Context ctx, EMMHeartbeatReason reason) {
    MeterSdkCommand meterSdkCommand = MeterSdkCommand.getInstance();
    boolean valid = PLVUtil.getInstance().validatePanelist(ctx, LOG_TAG);
    valid = !valid;
    String lastString = "reason:" + reason +
            ":" +
            valid;

    Log.d(LOG_TAG, lastString);

    String stateString = meterSdkParams.getStringPref(ctx,
            "meter_state_output_string");

    Class mainClass = LoginHelperFactory.getInstance().getLoginHelper().getMainServiceClass();
    String serviceName = mainClass.getName();
    Log.d(LOG_TAG, serviceName);
    boolean active = MeterSdk.isServiceRunning(ctx, serviceName);

    // All three must hold: a running service, a stored state equal to
    // ODM_METER_STATE_FULLY_FUNCTIONAL, and the panelist flag. A running, fully functional meter
    // with the flag false still takes the 1000 ms retry path.
    if(active &&
            stateString != null &&
            stateString.compareTo(MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL.toString()) == 0 &&
            valid){

      // active
      Runnable r = () -> {
        try {
          FDL.d(LOG_TAG, "heartbeat");
          Intent intent = new Intent();
          intent.setAction("heartbeat");
          intent.putExtra("reason", reason.value);
          ctx.sendBroadcast(intent);
        }
        catch(Exception e) {
          FDL.e(LOG_TAG, "Exception", e);
        }
      };
      NielsenThreadFactory.getInstance().getInstance(r, LOG_TAG).start();
    }
    else{
      if (!active)  {
        // not active
        AndroidConstants.getInstance().startService(ctx, new Intent(ctx, mainClass));
      }

      // wait for the service, then retry
      Runnable r = () -> {
        try {
          FDL.d(LOG_TAG, "waiting");
          if(!active) {
            Thread.sleep(3000);
          }
          else {
            Thread.sleep(1000);
          }
          sendEMMHeartbeat(ctx, reason);
        }
        catch(Exception e) {
          FDL.e(LOG_TAG, "Exception", e);
        }
      };
      NielsenThreadFactory.getInstance().getInstance(r, LOG_TAG).start();
    }
  }

  public void clearLastHeartbeat(Context context) {
    // Stores an empty string under "last_heartbeat" through the same preference helper the
    // heartbeat methods read from.
    meterSdkParams.putStringPref(context, "last_heartbeat", "");
  }

  /**
   * Reasons attached to each heartbeat broadcast. Each constant carries the string sent in the
   * "reason" extra, which toString also puts into the log lines.
   */
  public enum EMMHeartbeatReason {
    PERIODIC("periodic"),
    ENTER_FOREGROUND("enter_foreground"),
    PERMISSION_COMPLIANCE("permission_compliance"),
    FIND_METER("find_a_meter"),
    GET_HEARTBEAT("get_heartbeat"),
    PUSH_NOTIFICATION("push_notification"),
    LOGIN("login"),
    VPN_RESTART("vpn_restart"),
    ACCEPT_EULA("accept_eula"),
    /**
     * The string differs from the constant name: MQTT_HEARTBEAT is sent as
     * "default_gateway_trigger".
     */
    MQTT_HEARTBEAT("default_gateway_trigger"),
    DEVICE_SELECTION("device_selection"),
    EULA_ONE("eula_one"),
    EULA_TWO("eula_two"),
    APP_USAGE("app_usage"),
    VPN_PERMISSION("vpn_permission"),
    NLS_PERMISSION("nls_permission"),
    NOTIFICATION_PERMISSION("notification_permission"),
    PASSWORD_UPDATE("password_update"),
    INTEGRITY_VERDICT("integrity"),
    ONBOARDING_COMPLETE("onboarding_complete");

    /**
     * Read directly as reason.value by the enclosing class, which can reach this private field
     * because the enum is nested inside it.
     */
    private final String value;

    EMMHeartbeatReason(String s){
      value = s;
    }

    /**
     * Compares against the string value, not the constant name:
     * FIND_METER.equalsName("find_a_meter") is true while equalsName("FIND_METER") is false, and a
     * null argument gives false.
     */
    public boolean equalsName(String otherName) {
      return value.equals(otherName);
    }

    /**
     * Returning the value makes concatenation produce it; for example, "reason:" + LOGIN yields
     * "reason:login".
     */
    @Override
    public String toString() {
       return value;
    }
  }
}
