/*
 * Backs a web page with native storage and network calls: it saves and reads users, preferences,
 * wear reminders, permissions, notifications and avatars, and starts install, household profile
 * and meter status requests. Work runs in viewModelScope, mostly on Dispatchers.IO, and results go
 * back either through callbacks or through three StateFlows for gateway config, reminders and web
 * auth updates. Shared state lives in SharedPref under "panelist_id", "fcm_token" and
 * "household_id", and in the "AuthDataFromWeb" preference, which updateAuthPreferencesFromWeb
 * writes and getPreferences reads. That preference must be saved before FCM token handling or FAM
 * status sends reach their callbacks, and a token must be stored before callInstall.
 */
package com.torvetia.odm.companion.ui.web

import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.Gson
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.extension.timeToDate
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.finder.MeterFinderRequest
import com.torvetia.odm.companion.model.api.finder.MeterFinderResponse
import com.torvetia.odm.companion.model.api.install.InstallDetails
import com.torvetia.odm.companion.model.api.install.InstallRequest
import com.torvetia.odm.companion.model.db.AppUser
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.FAMStatus
import com.torvetia.odm.companion.model.db.LocalAvatar
import com.torvetia.odm.companion.model.db.Notification
import com.torvetia.odm.companion.model.db.Permission
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.companion.model.db.WearReminder
import com.torvetia.odm.companion.model.gateway.GatewayConfig
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateToken
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add.ReminderData
import com.torvetia.odm.companion.model.state.WearReminders
import com.torvetia.odm.companion.repository.AppSettingsRepository
import com.torvetia.odm.companion.repository.AppUserRepository
import com.torvetia.odm.companion.repository.CertificateRepository
import com.torvetia.odm.companion.repository.FAMStatusRepository
import com.torvetia.odm.companion.repository.FinderRepository
import com.torvetia.odm.companion.repository.InstallRepository
import com.torvetia.odm.companion.repository.LocalAvatarRepository
import com.torvetia.odm.companion.repository.NotificationsRepository
import com.torvetia.odm.companion.repository.PermissionStatusRepository
import com.torvetia.odm.companion.repository.PreferencesRepository
import com.torvetia.odm.companion.repository.ProfileRepository
import com.torvetia.odm.companion.repository.WearRemindersRepository
import com.torvetia.odm.companion.util.CommonMethods
import com.torvetia.odm.companion.util.NCAConfig
import com.torvetia.odm.companion.util.gateway.GenerateGatewayCertificate
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import nielsen.metersdk.fdl.FDL

/**
 * finderRepository, famStatusRepository and localAvatarRepository are internal rather than
 * private, so other code in the module can reach them through this instance.
 */
class WebViewViewModel(
    private val appUserRepository: AppUserRepository,
    private val profileRepository: ProfileRepository,
    private val installRepository: InstallRepository,
    internal val finderRepository: FinderRepository,
    private val certificateRepository: CertificateRepository,
    private val appSettingsRepository: AppSettingsRepository,
    internal val famStatusRepository: FAMStatusRepository,
    private val preferencesRepository: PreferencesRepository,
    private val wearRemindersRepository: WearRemindersRepository,
    internal val localAvatarRepository: LocalAvatarRepository,
    private val notificationsRepository: NotificationsRepository,
    private val permissionStatusRepository: PermissionStatusRepository,
) : ViewModel() {

    companion object {
        /**
         * Used as the log tag by most FDL and Log calls below; it is a var, so reassigning it
         * changes the tag for every instance.
         */
        var TAG: String = WebViewViewModel::class.java.simpleName
    }

    /**
     *  gateway certificate generator; its callback publishes the gateway config
     */
    internal val generateGatewayCertificate = GenerateGatewayCertificate(certificateRepository, preferencesRepository)

    /**
     *  state holder for gateway config
     */
    private val _uiStateGWConfig: MutableStateFlow<GatewayConfig> = MutableStateFlow(GatewayConfig())
    /**
     * Read-only view that holds a default GatewayConfig() until the certificate generator's
     * callback emits one.
     */
    val uiStateGWConfig: StateFlow<GatewayConfig> = _uiStateGWConfig.asStateFlow()

    /**
     *  state holder for wear reminder settings
     */
    internal val _uiStateReminders: MutableStateFlow<WearReminders?> = MutableStateFlow(null)
    /**
     * Null until a value is emitted into _uiStateReminders, which is internal, so code outside
     * this class in the module can set it.
     */
    val uiStateReminders: StateFlow<WearReminders?> = _uiStateReminders.asStateFlow()

    /**
     * when web auth update received from web
     */
    private val _uiStateWebAuthUpdate: MutableStateFlow<UpdateToken?> = MutableStateFlow(null)
    /**
     * Holds the last UpdateToken whose raw auth string was saved successfully; a failed save
     * leaves it unchanged.
     */
    val uiStateWebAuthUpdate: StateFlow<UpdateToken?> = _uiStateWebAuthUpdate.asStateFlow()

    init {
        // emit suspends, so the generator must invoke this callback from a coroutine; because
        // StateFlow compares by equality, emitting a config equal to the current one does not
        // notify collectors.
        generateGatewayCertificate.callback = {
            _uiStateGWConfig.emit(it)
            Log.d(TAG, "${it.gatewayId}")
        }
    }

    fun getFCMToken(applicationID: String) {
        // read returns null when no token is stored; null or empty both trigger a fresh fetch from
        // Firebase, otherwise the stored token is reused and only the saved web auth is looked up.
        if (SharedPref.read("fcm_token", null).isNullOrEmpty()) {
            Firebase.messaging.token.addOnCompleteListener(
                OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // On failure nothing is stored and getPreferences is not called, so the
                        // FcmTokenCallback never runs for this call.
                        FDL.e(TAG, "Fetching FCM registration token failed", task.exception)
                        return@OnCompleteListener
                    }
                    // Get new FCM registration token
                    val token = task.result

                    // Persisting the token here is what lets later reads, such as callInstall,
                    // find it.
                    SharedPref.write("fcm_token", token)
                    FDL.i(TAG, "Stored FCM token")
                    // The callback only fires if a non-blank "AuthDataFromWeb" preference exists;
                    // without saved web auth the token is stored and nothing else happens.
                    getPreferences(FcmTokenCallback(this, applicationID))
                }
            )
        } else {
            getPreferences(FcmTokenCallback(this, applicationID))
        }
    }

    fun addAnonymousUser() {
        viewModelScope.launch(Dispatchers.IO) {
            appUserRepository.addAnonymousUser()
        }
    }

    fun updateAuthPreferencesFromWeb(authData: String, webAuthentication: UpdateToken) {
        viewModelScope.launch(Dispatchers.IO) {
            // The AppUser key is the stored panelist ID, or "-1" when none is stored. The second
            // field is 1 only when the ID token's cognitoGroups contains "Admin"; a null
            // idTokenData or group list gives 0. The result of this insert is not checked.
            appUserRepository.insertAppUser(
                AppUser(
                    SharedPref.read("panelist_id", "-1")!!,
                    if (webAuthentication.idTokenData?.cognitoGroups?.contains("Admin") == true) 1 else 0, Date(), Date(), Date(),
                )
            )
            // The raw authData string is saved as is; getPreferences later parses it with Gson as
            // an UpdateToken, so it must be JSON of that shape.
            val result = preferencesRepository.addPreference(listOf(PreferenceT("AuthDataFromWeb", 1, authData, Date(), Date(), SharedPref.read("panelist_id", "-1")!!)))
            if (result.status == DBResult.Status.SUCCESS) {
                Log.d("AuthData Save", "Success")
                // Only a successful save publishes the token, so observers never see auth that was
                // not persisted.
                _uiStateWebAuthUpdate.emit(webAuthentication)
            } else {
                Log.d("AuthData Save", "Failed")
            }
        }
    }

    /**
     * Reads the "AuthDataFromWeb" preference, parses it into an UpdateToken and calls callback on
     * the IO dispatcher. A failed read, a missing row, or a null or blank value ends without
     * calling callback, so callers must not wait on it.
     */
    private fun getPreferences(callback: (UpdateToken) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            preferencesRepository.getPreference(listOf("AuthDataFromWeb")).apply {
                if (this.status == DBResult.Status.SUCCESS) {
                    val gson = Gson()
                    // If several rows come back, the first whose keyU matches is used.
                    val authData = this.data?.find { preference ->
                        preference.keyU == "AuthDataFromWeb"
                    }?.value
                    if (authData.isNullOrBlank()) {
                        FDL.i(TAG, "Web auth not found")
                    } else {
                        val authentication = gson.fromJson(authData, UpdateToken::class.java)
                        callback(authentication)
                    }
                }
            }
        }
    }

    /**
     * Per device Install app
     *
     * @param applicationID
     * @param authentication - ID token
     * @param callback - receives the install details, or null when the install fails
     */
    fun callInstall(applicationID: String, authentication: String, callback: (InstallDetails?) -> Unit) {
        // SharedPref must already hold "fcm_token": the !! throws NullPointerException if
        // getFCMToken or saveFCMToken has not stored one. The application ID fills both the first
        // and fourth fields, and the OS release comes from Build.VERSION.RELEASE.
        val request = InstallRequest(
            applicationID,
            "Android",
            "3.0.0",
            applicationID,
            SharedPref.read("fcm_token", null)!!,
            Build.VERSION.RELEASE,
        )
        FDL.d(TAG, "Install Request: $request")
        // Launched without a dispatcher, so collection starts on viewModelScope's main dispatcher;
        // each emission of the install flow goes to InstallCollector, which holds the callback.
        viewModelScope.launch {
            installRepository.install(NCAConfig.ncaAppBaseEndpoint() + "install", request, authentication)
                .collect(InstallCollector(callback))
        }
    }

    fun sendFAMStatus(meterFinderRequest: MeterFinderRequest, callback: (APIResult<MeterFinderResponse>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // The record is stored with 0 as its ID, and the ID the repository returns in data is
            // what callFAMStatusAPI receives.
            famStatusRepository.addFAMStatus(
                FAMStatus(
                    0,
                    meterFinderRequest.panelistId,
                    meterFinderRequest.insertUser,
                    meterFinderRequest.initatedTime,
                    meterFinderRequest.endTime,
                    meterFinderRequest.status,
                )
            ).also {
                FDL.d(TAG, "FAM Status ID: ${it.data}")
                // If the insert returns null data, the !! throws and no API call is made.
                callFAMStatusAPI(it.data!!, meterFinderRequest, callback)
            }
        }
    }

    /**
     * try to sync stored FAM Statues from before
     */
    fun syncFAMStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            famStatusRepository.readFAMStatus().also {
                if (it.data != null) {
                    val famStatus = it.data!!
                    // A record older than 7 days is deleted, then the function calls itself to
                    // read the next one. A record of 7 days or less is sent again; once the API
                    // accepts it, it is deleted and the next one is read. The chain stops when
                    // readFAMStatus returns null data or a send fails.
                    if (CommonMethods.checkDifferenceInDays(famStatus.initiatedTime) > 7) {
                        // The test is strictly greater than 7: a difference of 8 deletes the
                        // record, while 7 keeps it and goes to the else branch.
                        famStatusRepository.deleteFAMStatus(famStatus.id).also { _recordsDeleted ->
                            FDL.d(TAG, "ID:${_recordsDeleted.data} - FAM Status record is more that 7 days")
                            // Each recursive call launches a new IO coroutine rather than looping,
                            // so stored records are handled one after another.
                            syncFAMStatus()
                        }
                    } else {
                        // FamStatusSyncer gets the whole read result, not just the record.
                        FamStatusSyncer(this@WebViewViewModel, it).sync()
                    }
                }
            }
        }
    }

    /**
     * Call FAM Status API
     *
     * @param id - ID of the FAM Status record
     * @param meterFinderRequest
     * @param callback - send status to the web
     */
    internal fun callFAMStatusAPI(id: Long, meterFinderRequest: MeterFinderRequest, callback: (APIResult<MeterFinderResponse>) -> Unit) {
        // The send waits on getPreferences, so with no saved web auth the API is never called and
        // callback is never invoked; the stored record is not touched here.
        getPreferences { authData ->
            viewModelScope.launch(Dispatchers.IO) {
                callFamStatusApi(this@WebViewViewModel, meterFinderRequest, authData, id, callback)
            }
        }
    }

    /**
     * Call HouseholdProfile
     *
     * @param installDetails
     * @param authentication
     */
    internal fun getHouseholdProfile(installDetails: InstallDetails, authentication: String) {
        // Collected on viewModelScope's main dispatcher; the collector receives the collecting
        // coroutine's scope, this view model and installDetails.
        viewModelScope.launch {
            // The household ID is an empty string when none is stored.
            profileRepository.getHouseholdProfile(
                NCAConfig.ncaAppBaseEndpoint() + "householdprofile",
                SharedPref.read("household_id", "")!!,
                authentication,
            ).collect(HouseholdProfileCollector(this, this@WebViewViewModel, installDetails))
        }
    }

    /**
     * store WearReminders in DB
     *
     * @param wearReminderData
     *
     */
    fun saveWearReminder(wearReminderData: ReminderData) {
        // ID 0 is passed for a new reminder. timeToDate()!! throws if reminderTime converts to
        // null, before any coroutine starts; findIntegerByDays turns the day list into a single
        // integer.
        val wearReminder = WearReminder(
            0L,
            SharedPref.read("panelist_id", "-1")!!,
            wearReminderData.title,
            CommonMethods.getOffsetMinutesToDate(wearReminderData.reminderTime.timeToDate()!!),
            CommonMethods.findIntegerByDays(wearReminderData.days),
            Date(),
            Date(),
        )
        viewModelScope.launch {
            // Every emission of the add flow reloads the full reminder list.
            wearRemindersRepository.addWearReminder(wearReminder).collect { getWearReminders() }
        }
    }

    /**
     * update WearReminders by reminderID from DB
     *
     * @param wearReminderData
     *
     */
    fun updateWearReminder(wearReminderData: ReminderData) {
        // The only difference from saveWearReminder is the existing ID; both go through
        // addWearReminder and then reload the list.
        val wearReminder = WearReminder(
            wearReminderData.id.toLong(),
            SharedPref.read("panelist_id", "-1")!!,
            wearReminderData.title,
            CommonMethods.getOffsetMinutesToDate(wearReminderData.reminderTime.timeToDate()!!),
            CommonMethods.findIntegerByDays(wearReminderData.days),
            Date(),
            Date(),
        )
        viewModelScope.launch {
            wearRemindersRepository.addWearReminder(wearReminder).collect { getWearReminders() }
        }
    }

    /**
     * get or Read WearReminders from DB
     *
     */
    fun getWearReminders() {
        viewModelScope.launch {
            // Collection runs on viewModelScope's main dispatcher; each emission goes to
            // WearRemindersCollector, which is given this view model.
            wearRemindersRepository.getAllWearReminders().collect(WearRemindersCollector(this@WebViewViewModel))
        }
    }

    /**
     * delete WearReminders by reminderID from DB
     *
     * @param wearReminderID
     *
     */
    fun deleteWearReminder(wearReminderID: String) {
        viewModelScope.launch {
            // toInt throws NumberFormatException for a non-numeric ID. The empty collect consumes
            // the flow without reloading the list, unlike save and update.
            wearRemindersRepository.deleteWearReminderByID(wearReminderID.toInt()).collect { }
        }
    }

    fun saveThemeBG(theme: String) {
        // Same as saveTheme, but moved off the calling thread.
        viewModelScope.launch(Dispatchers.IO) {
            saveTheme(theme)
        }
    }

    /**
     * Not a suspend function, so the repository call runs on whatever thread calls it; saveThemeBG
     * is the variant that moves it to IO.
     */
    fun saveTheme(theme: String) {
        // "ColorThemePreference" is one of the two keys getThemeAndLanguageSettings reads back.
        val result = preferencesRepository.addPreference(
            listOf(
                PreferenceT(
                    "ColorThemePreference",
                    1,
                    theme,
                    Date(),
                    Date(),
                    SharedPref.read("panelist_id", "-1")!!,
                ),
            ),
        )
        // A failed save is silent; no error reaches the caller.
        if (result.status == DBResult.Status.SUCCESS) {
            Log.d("Save Theme", result.data.toString())
        }
    }

    fun saveLanguage(language: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Stored under "Language", the other key read by getThemeAndLanguageSettings, with the
            // panelist ID defaulting to "-1".
            val result = preferencesRepository.addPreference(
                listOf(
                    PreferenceT(
                        "Language",
                        1,
                        language,
                        Date(),
                        Date(),
                        SharedPref.read("panelist_id", "-1")!!,
                    ),
                ),
            )
            if (result.status == DBResult.Status.SUCCESS) {
                Log.d("Save Language", result.data.toString())
            }
        }
    }

    /**
     * Synchronous: the query runs on the calling thread and the caller gets the DBResult directly.
     */
    fun getThemeAndLanguageSettings(): DBResult<List<PreferenceT>> {
        return preferencesRepository.getPreference(listOf("Language", "ColorThemePreference"))
    }

    fun savePermissionStatus(permissions: List<Permission>, response: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            permissionStatusRepository.addPermission(permissions).also {
                Log.d("Insert", "${it.data}")
                // response receives the whole DBResult serialized by Gson, status included, and
                // runs on the main thread.
                withContext(Dispatchers.Main) { response(Gson().toJson(it)) }
            }
        }
    }

    fun getPermissionStatus(): DBResult<List<Permission>> {
        // Synchronous like getThemeAndLanguageSettings, so it runs on the calling thread.
        return permissionStatusRepository.getAllPermissionStatus()
    }

    fun saveFCMToken() {
        // Unlike getFCMToken, this always fetches and overwrites the stored token, ignores
        // failures and does not look up saved web auth.
        Firebase.messaging.token.addOnSuccessListener { token ->
            SharedPref.write("fcm_token", token)
        }
    }

    /**
     * get GW config from Database on IO thread and emit to UI thread
     *
     * @param completed
     */
    fun getGWConfig(completed: (String?) -> Unit) {
        // The read runs on IO and completeGwConfig is called after switching to Main.
        viewModelScope.launch(Dispatchers.IO) {
            preferencesRepository.getPreference(listOf("GWConfig")).also {
                // Only the first "GWConfig" row is used. No row passes null to completed.
                withContext(Dispatchers.Main) { completeGwConfig(completed, it) }
            }
        }
    }

    fun readNotifications(completed: (List<Notification>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // The flow is collected on Dispatchers.IO, and each emission goes to
            // NotificationsCollector, which holds completed.
            notificationsRepository.getAllNotifications().collect(NotificationsCollector(completed))
        }
    }

    fun readAvatars(completed: (List<LocalAvatar>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            localAvatarRepository.getLocalAvatars().also {
                withContext(Dispatchers.Main) {
                    // A null data list reaches completed as an empty list, on the main thread.
                    completed(it.data.orEmpty())
                }
            }
        }
    }
}
