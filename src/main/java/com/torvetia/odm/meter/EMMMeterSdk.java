/*
 * Starts and stops the meter's foreground service on behalf of the meter SDK interface. start()
 * runs its checks on a new thread from NielsenThreadFactory, so the caller returns at once. That
 * thread first samples whether MainForegroundService is running. It then gives up while
 * UpgradeUtil reports an upgrade or handles one, skips if the service already runs, and asks
 * Notificator to report when PLVUtil says the service is not ready. Only after all of these checks
 * does it start the service through AndroidConstants. stop() stops the same service directly on
 * the calling thread.
 */
package com.torvetia.odm.meter;

import android.content.Context;
import android.content.Intent;

import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.Notificator;
import com.torvetia.odm.utilities.MeterSdkWrapperStrings;
import com.torvetia.odm.utilities.UpgradeHandler;
import com.torvetia.odm.utilities.UpgradeUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.MeterSdkInterface;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;

public class EMMMeterSdk
implements MeterSdkInterface
{
  private final String TAG = "NMS:EMMMeterSdk";
  private final AndroidConstants androidConstants = AndroidConstants.getInstance();
  private final MeterSdkWrapperStrings meterSdkWrapperStrings = MeterSdkWrapperStrings.getInstance();
  private final String STOP = "stop - " + "com.torvetia.odm.metersdkapplication.MainForegroundService";
  private final String SERVICE_WAS_ALREADY_RUNNING = "One of our services was already running: ";
  private final String DO_NOT_START_OUR_SERVICES_WHEN_UPGRADING = "Do not start our services on upgrade";
  private final PLVUtil plvUtil = PLVUtil.getInstance();
  /**
   * One handler per instance, tagged with this class's tag; its context is refreshed on every
   * start() before the handler is passed to UpgradeUtil.
   */
  private final UpgradeHandler upgradeHandler = new UpgradeHandler(TAG);
  private final Context context;
  
  public EMMMeterSdk(Context context)
  {
    this.context = context;
  }
  
  @Override
  public void start()
  {
    NielsenThreadFactory.getInstance().getInstance(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Sampled before the upgrade checks, so the value reflects the service state at the
          // moment the worker thread began.
          boolean serviceRunning = MeterSdk.isServiceRunning(EMMMeterSdk.this.context, "com.torvetia.odm.metersdkapplication.MainForegroundService");
          UpgradeUtil upgradeUtil = UpgradeUtil.getInstance();
          if (upgradeUtil.isUpgrading())
          {
            FDL.d("NMS:EMMMeterSdk", "Do not start our services on upgrade");
            return;
          }
          // The context is set first so the handler carries it when it is handed to handleUpgrade
          // on the next line.
          EMMMeterSdk.this.upgradeHandler.setContext(EMMMeterSdk.this.context);
          // A true result means the upgrade path took over, so the service start is abandoned
          // exactly as during an ongoing upgrade.
          if (upgradeUtil.handleUpgrade(EMMMeterSdk.this.context, EMMMeterSdk.this.upgradeHandler.mUpgradeHandler))
          {
            FDL.d("NMS:EMMMeterSdk", "Do not start our services on upgrade");
            return;
          }
          if (serviceRunning)
          {
            FDL.d("NMS:EMMMeterSdk", "One of our services was already running: " + "com.torvetia.odm.metersdkapplication.MainForegroundService");
            return;
          }
          // When PLVUtil reports the service is not ready, the user is informed through
          // Notificator instead of anything being started.
          if (!EMMMeterSdk.this.plvUtil.readyToStartService(EMMMeterSdk.this.context, "NMS:EMMMeterSdk"))
          {
            Notificator.getInstance(EMMMeterSdk.this.context).handleNotReady();
            return;
          }
          FDL.d("NMS:EMMMeterSdk", "startService - name: " + "com.torvetia.odm.metersdkapplication.MainForegroundService");
          EMMMeterSdk.this.androidConstants.startService(EMMMeterSdk.this.context, new Intent(EMMMeterSdk.this.context, MainForegroundService.class));
          return;
        }
        catch (Exception exception)
        {
          CrashlyticsUtil.getInstance().e("NMS:EMMMeterSdk", "Exception", exception);
        }
      }
    }, "NMS:EMMMeterSdk").start();
  }
  
  @Override
  public void stop()
  {
    FDL.d("NMS:EMMMeterSdk", this.STOP);
    // Runs on the caller's thread, unlike start(), and does no running check; Android's
    // stopService simply does nothing when the service is not running.
    this.context.stopService(new Intent(this.context, MainForegroundService.class));
  }
}
