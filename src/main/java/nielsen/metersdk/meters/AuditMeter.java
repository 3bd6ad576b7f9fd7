package nielsen.metersdk.meters;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbAdapterInterface;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.listeners.AppsODListener;
import nielsen.metersdk.models.AppAuditListener;
import nielsen.metersdk.models.AppIdentity;
import nielsen.metersdk.models.AppIdentityFactory;
import nielsen.metersdk.models.Meter;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PackageManagerUtilBase;
import nielsen.metersdk.utilities.PackagerManagerUtilFactory;

/***********************************************************************************************
 * The meter to provide app audit
 * <p/>
 * Runs once a day by default
 */

public class AuditMeter extends Meter implements AppAuditListener {
    public static final String TAG = "NMS:AuditMeter";
    private final String INSERT_AUDIT = "insertAudit";

    private final String STARTING_AUDIT_WITH_SPECIAL_DELTA =
            "Staring Audit Schedule with special delta: ";

    private ScheduledThreadPoolExecutor mAuditExecutor;
    public final AppAuditRunnable appAuditRunnable = new AppAuditRunnable();

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This int product is below 2^31, so it does not
     * overflow before widening to long.
     */
    private final long DEFAULT_AUDIT_POLL_PERIOD = 1000 * 60 * 60 * 24;
    private final String LAST_ATTEMPT = "appAuditLastAttempt";
    private final String[] TABLES = new String[]{"app_audit"};

    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
    private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
    private final AppIdentityFactory appIdentityFactory = AppIdentityFactory.getInstance();

    /*******************************************************************************************
     * AuditMeter : creates the audit meter
     *
     * @param context : app's context
     */
    public AuditMeter(Context context) {
        super(TAG, context, null);
    }

    /*******************************************************************************************
     * starts the audit schedule
     *
     * @see Meter.onStart
     */
    @Override
    protected void onStart() {
        super.onStart();

        // single thread that runs the audit on a fixed schedule
        mAuditExecutor = new ScheduledThreadPoolExecutor(1);

        long auditMeterInterval = meterSdkParams.getLongPref(m_Context,
                "app_audit_meter_interval", DEFAULT_AUDIT_POLL_PERIOD);
        long lDeltaTime = 0, sysTime = 0;
        long lastAttempt = meterSdkParams.getLongPref(m_Context, LAST_ATTEMPT);
        sysTime = System.currentTimeMillis();
        // Resumes the cadence across restarts: if the last run was within one interval, the first
        // run waits only for the rest of it. With a one-day interval and a last attempt 3,600,000
        // ms ago, the delay is 82,800,000 ms. A zero or missing stamp, or an elapsed interval,
        // leaves the delay at 0 and runs at once. If the clock is earlier than lastAttempt, the
        // delay is also 0 and the audit runs at once.
        if (lastAttempt > 0 && sysTime >= lastAttempt
                && sysTime - lastAttempt < auditMeterInterval) {
            long lDelta = sysTime - lastAttempt;
            lDeltaTime = auditMeterInterval - lDelta;
            if (auditMeterInterval != lDeltaTime)
                FDL.d(TAG, STARTING_AUDIT_WITH_SPECIAL_DELTA + lDeltaTime);
        }
        // The period must be positive, or scheduleAtFixedRate throws, so app_audit_meter_interval
        // must be above zero. A run that throws would suppress later runs; run() catches Exception
        // to keep the schedule alive.
        mAuditExecutor.scheduleAtFixedRate(appAuditRunnable, lDeltaTime, auditMeterInterval,
                TimeUnit.MILLISECONDS);

    }

    /*******************************************************************************************
     * stops the audit schedule
     *
     * @see Meter.onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        // get rid of the thread
        if (mAuditExecutor != null) {
            // shutdown cancels the periodic audit but does not interrupt one already running.
            // Nulling the field makes onPackageChange ignore changes until the next onStart.
            mAuditExecutor.shutdown();
            mAuditExecutor = null;
        }
    }

    /*******************************************************************************************
     * called if the configuration changed
     *
     * @see Meter.onConfigurationChanged
     */
    @Override
    protected void onConfigurationChanged() {
        super.onConfigurationChanged();

    }

    /*******************************************************************************************
     * Alternate version of the AppAuditRunnable call (to kick the audit)
     *
     * @see AppAuditRunnable.run
     */
    public void onLoadAppIdentities() {
        // Runs on the caller's thread, not the executor, so it can overlap a scheduled or queued
        // audit.
        appAuditRunnable.run();
    }

    /*******************************************************************************************
     * Called when an installed package has changed
     * <p/>
     * @see AppAuditRunnable.run
     */
    @Override
    public void onPackageChange() {
        // Before onStart and after onStop the executor is null, and the package change is dropped.
        if (mAuditExecutor != null)
            mAuditExecutor.execute(appAuditRunnable);
    }

    /*******************************************************************************************
     * the thread for the audit
     */
    public class AppAuditRunnable implements Runnable {
        private final String TAG = "NMS:AuditMeter:AppAuditRunnable";
        private final AppsODListener appsODListener = AppsODListener.getInstance();
        private final PackageManagerUtilBase packageManagerUtil =
                PackagerManagerUtilFactory.getInstance().get();

        /*********************************************************************************************
         * run the AppAudit
         */
        @Override
        public void run() {
            try {
                FDL.d(TAG, "onStart");
                List<AppIdentity> appIdentities = new ArrayList<AppIdentity>();

                // bring in the db adapter
                DbAdapterInterface dbAdapter = DbAdapter.getDbAdapter(m_Context);

                List<PackageInfo> listPackageInformation =
                        packageManagerUtil.getInstalledPackageInfoList(m_Context);
                int nNumPackages = listPackageInformation.size();

                // insert all into the db
                if (nNumPackages > 0) {
                    // One timestamp is shared by the audit row and every package row, so the rows
                    // of one pass share the same device_time.
                    long deviceTime = System.currentTimeMillis();
                    insertAudit(dbAdapter, deviceTime);
                    StringBuilder sb = new StringBuilder();
                    PackageInfo packageInfo = null;

                    for (int i = 0; i < nNumPackages; i++) {
                        packageInfo = listPackageInformation.get(i);
                        insertAppAudit(dbAdapter, packageInfo, deviceTime);

                        // resolve the identity through the AppIdentity factory
                        String packageName = appIdentityFactory.get(packageInfo.packageName);
                        String version = appIdentityFactory.getVersionName(packageInfo.versionName);
                        String versionCode =
                                appIdentityFactory.getVersionCode(Integer.toString(packageInfo.versionCode));

                        // log the package
                        sb.delete(0, sb.length());
                        sb.append("package_name").append(":")
                                .append(packageName).append(" ")
                                .append("version").append(":")
                                .append(version);
                        FDL.d(TAG, sb.toString());

                        // store this for data processing
                        AppIdentity appIdentity =
                                new AppIdentity(packageName, version, versionCode);
                        appIdentities.add(appIdentity);
                    }

                    // hand the identities to the factory
                    AppIdentityFactory.getInstance().update(appIdentities);

                    // refresh the media app configurations
                    MeterSdk.getMediaAppConfigurations().update(m_Context);
                }
                // Set only when the pass gets this far. After an exception the old stamp stays, so
                // the next onStart may run an audit immediately.
                meterSdkParams.putLongPref(m_Context, LAST_ATTEMPT, System.currentTimeMillis(),
                        Long.MIN_VALUE, Long.MAX_VALUE);

                FDL.d(TAG, "onStop");
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }

        /***********************************************************************************************
         * insert an audit record carrying the device time
         *
         * @param dbAdapter  : the db adapter to write to
         * @param deviceTime : time of this audit
         */
        private void insertAudit(DbAdapterInterface dbAdapter, long deviceTime) {

            FDL.d(TAG, INSERT_AUDIT);
            ContentValues cvs = new ContentValues();
            cvs.put("device_time", deviceTime);
            dbAdapter.insertData("installed_app_audit", cvs);
        }

        /*******************************************************************************************
         * insert a package audit record
         *
         * @param dbAdapter   : the db adapter to write to
         * @param packageInfo : the package to audit
         * @param deviceTime  : time of this audit
         */
        private void insertAppAudit(DbAdapterInterface dbAdapter, PackageInfo packageInfo,
                                    long deviceTime) {

            ContentValues bcvs = new ContentValues();
            ContentValues cvs = new ContentValues();

            appsODListener.putBaseContentValues(m_Context, packageInfo.packageName, bcvs);

            cvs.clear();
            cvs.put("device_time", deviceTime);
            cvs.put("install_time",
                    packageManagerUtil.getApplicationInstallTime(packageInfo));
            cvs.put("update_time",
                    packageManagerUtil.getApplicationUpdateTime(packageInfo));

            // TABLES holds only app_audit, so cvs is written there alongside the base row.
            dbAdapter.insertAppInfoBaseAndOwner(bcvs, TABLES, cvs);
        }


    }

}
