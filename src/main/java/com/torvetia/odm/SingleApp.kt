/*
 * Sets up the app at start: it exposes repositories built on first use over one shared Retrofit
 * instance and one local database, and runs extra setup only when the "companion_mode" meter
 * preference is true. In that mode it schedules a wake-up call, creates the shared trace log and
 * echo caller, and reports a rooted device through that caller. It then reads the stored gateway
 * configuration on an IO coroutine and, back on the main thread, takes a partial wake lock and
 * starts the gateway with that configuration. Order matters: echoCall must be set before the root
 * check runs, or the report is skipped.
 */
package com.torvetia.odm

import android.content.Context
import android.os.PowerManager
import android.util.Log

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.companion.data.local.database.NCADatabase
import com.torvetia.odm.companion.data.local.database.NCAReportDatabase
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.data.remote.AppSettingsDataSource
import com.torvetia.odm.companion.data.remote.AuthRemoteDataSource
import com.torvetia.odm.companion.data.remote.CertificateRemoteDataSource
import com.torvetia.odm.companion.data.remote.ENVRemoteDataSource
import com.torvetia.odm.companion.data.remote.EchoRemoteDataSource
import com.torvetia.odm.companion.data.remote.FinderRemoteDataSource
import com.torvetia.odm.companion.data.remote.InstallRemoteDataSource
import com.torvetia.odm.companion.data.remote.ProfileRemoteDataSource
import com.torvetia.odm.companion.data.repository.AppSettingsRepositoryImp
import com.torvetia.odm.companion.data.repository.AppUserRepositoryImp
import com.torvetia.odm.companion.data.repository.AuthRepositoryImp
import com.torvetia.odm.companion.data.repository.CertificateRepositoryImp
import com.torvetia.odm.companion.data.repository.ENVRepositoryImp
import com.torvetia.odm.companion.data.repository.EchoRepositoryImp
import com.torvetia.odm.companion.data.repository.FAMStatusRepositoryImp
import com.torvetia.odm.companion.data.repository.FinderRepositoryImp
import com.torvetia.odm.companion.data.repository.InstallRepositoryImp
import com.torvetia.odm.companion.data.repository.LocalAvatarRepositoryImp
import com.torvetia.odm.companion.data.repository.NotificationsRepositoryImp
import com.torvetia.odm.companion.data.repository.PermissionStatusRepositoryImp
import com.torvetia.odm.companion.data.repository.PreferencesRepositoryImp
import com.torvetia.odm.companion.data.repository.ProfileRepositoryImp
import com.torvetia.odm.companion.data.repository.WearRemindersRepositoryImp
import com.torvetia.odm.companion.repository.PreferencesRepository
import com.torvetia.odm.companion.retrofit.RetrofitBuilder
import com.torvetia.odm.companion.util.echo.EchoCall
import com.torvetia.odm.companion.util.echo.EchoEvent
import com.torvetia.odm.companion.util.gateway.BootStarter
import com.torvetia.odm.companion.util.trace_log.TraceLog
import com.torvetia.odm.companion.util.trace_log.TraceLogImp
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp
import com.scottyab.rootbeer.RootBeer

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nielsen.metersdk.fdl.FDL
import nielsen.metersdk.utilities.MeterSdkParams

import okhttp3.OkHttpClient

class SingleApp : NielsenMobileApp() {
    /**
     * All remote data sources below share this single Retrofit instance; each lazy repository is
     * built on first access and reused afterwards.
     */
    val retrofit by lazy { RetrofitBuilder.getRetrofit() }
    private val okHttpClient by lazy { OkHttpClient() }
    /**
     * Opened on first access; every DAO-backed repository below goes through it, so touching any
     * of them opens the database.
     */
    val database by lazy { NCADatabase.getDatabase(this) }
    val appUserRepository by lazy { AppUserRepositoryImp(database.appUserDao()) }
    val localAvatarRepository by lazy { LocalAvatarRepositoryImp(database.localAvatarDao()) }
    val profileRepository by lazy { ProfileRepositoryImp(ProfileRemoteDataSource(retrofit)) }
    val installRepository by lazy { InstallRepositoryImp(InstallRemoteDataSource(retrofit)) }
    val finderRepository by lazy { FinderRepositoryImp(FinderRemoteDataSource(retrofit)) }
    val certificateRepository by lazy { CertificateRepositoryImp(CertificateRemoteDataSource(retrofit)) }
    /**
     * The only data source that also receives the separate OkHttpClient.
     */
    val appSettingsRepository by lazy { AppSettingsRepositoryImp(AppSettingsDataSource(retrofit, okHttpClient)) }
    val authRepository by lazy { AuthRepositoryImp(AuthRemoteDataSource(retrofit)) }
    val envRepository by lazy { ENVRepositoryImp(ENVRemoteDataSource(retrofit)) }
    val famStatusRepository by lazy { FAMStatusRepositoryImp(database.famStatusDao()) }
    val preferencesRepository by lazy { PreferencesRepositoryImp(database.preferenceDao()) }
    val wearRemindersRepository by lazy { WearRemindersRepositoryImp(database.wearReminderDao()) }
    val notificationsRepository by lazy { NotificationsRepositoryImp(database.notificationDao()) }
    val permissionStatusRepository by lazy { PermissionStatusRepositoryImp(database.permissionsDao()) }
    /**
     * Computed once, on first read. The value is stored through SharedPref, so SharedPref.init
     * must have run first; ncaInit does this during onCreate.
     */
    val applicationID: String by lazy { getUUID() }
    companion object {
        var TAG: String = SingleApp::class.java.simpleName
        /**
         * Stays null unless companion mode ran; callers elsewhere must handle null, as
         * securityEchoCall does with ?.
         */
        var echoCall: EchoCall? = null
        var traceLog: TraceLog? = null
        /**
         * Only updated in companion mode, so it stays false otherwise even on a rooted device.
         */
        var isRooted: Boolean = false
    }

    // Returns the stored id, creating and saving a random one on first use
    private fun getUUID(): String {
        // A null result means no id was saved yet, so a new random UUID is written and kept for
        // later reads.
        var uuid = SharedPref.read("uuid", null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            SharedPref.write("uuid", uuid)
        }
        return uuid
    }

    override fun onCreate() {
        super.onCreate()
        this.ncaInit()

    }

    override fun onTerminate() {
        super.onTerminate()
        if (wakeLock?.isHeld == true) wakeLock.release()
    }

    fun ncaInit() {
        SharedPref.init(this)
        // Defaults to false when the preference was never set, which takes the non-companion
        // branch.
        if (MeterSdkParams.getInstance().getBoolPref(this, "companion_mode", false)) {
            BootStarter.scheduleWakeUpCall(this)
            traceLog = TraceLogImp(NCAReportDatabase.getDatabase(this).reportDao())
            echoCall = EchoCall(EchoRepositoryImp(EchoRemoteDataSource(retrofit)))
            // Runs after echoCall is assigned so that a detected root can be reported.
            securityEchoCall()
            // Returns at once; the gateway is configured later, when the coroutine delivers the
            // stored config.
            reInitGW()
            FDL.d(TAG, "NCA Init")
        } else {
            FDL.d(TAG, "Non NCA Int")
        }
    }

    private fun reInitGW() {
        getGatewayConfig(preferencesRepository) {
            val instance = GatewayAdapter.getInstanceBridge(this)
            // With no stored config the callback stops here, so neither the wake lock nor the
            // gateway start happens, though the bridge instance has already been fetched.
            val gwConfig = it ?: return@getGatewayConfig
            val powerManager = this.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "com.torvetia.mqttsn-gateway:PARTIAL_WAKE_LOCK"
            )
            // This guard keeps a second acquire off a lock that is already held.
            if (!wakeLock.isHeld) {
                FDL.d(TAG, "wakeLock.acquire()")
                wakeLock.acquire()
            }
            instance.initializeGWWithConfig(gwConfig)
            Log.i(TAG, "Gateway Config: \n$gwConfig")
            FDL.d(TAG, "Gateway Configured")
        }
    }

    private fun getGatewayConfig(
        preferencesRepository: PreferencesRepository,
        completed: (gwConfig: String?) -> Unit
    ) {
        // GlobalScope ties this read to no lifecycle, so the callback can still run after the
        // caller is gone.
        GlobalScope.launch(Dispatchers.IO) {
            val apiData = preferencesRepository.getPreference(listOf("GWConfig"))
            withContext(Dispatchers.Main) {
                // Uses the value of the first returned preference; null data or an empty list
                // passes null, which reInitGW treats as "no config".
                completed(apiData.data?.firstOrNull()?.value)
            }
        }
    }

    private fun securityEchoCall() {
        val rootBeer = RootBeer(this)
        // Cached in the companion field so other code can read the result without running the
        // check again.
        isRooted = rootBeer.isRooted
        if (isRooted) {
            echoCall?.call(EchoEvent.JailBroken.value, "Identified signature of a rooted device")
        }
    }
}
