/*
 * Moves data left by an earlier app into this app's stores. secureStorageMigration decrypts an
 * account blob from SharedPreferences into an UpdateToken and also sets the companion field
 * settingsDBEncryptionKey. migrateOfflineCacheData copies users, avatars, wear reminders and
 * notifications from an offline cache SQLite helper into repositories. migrateSettingsData copies
 * preferences and returns the decrypted gateway config. Both decryption helpers return null while
 * settingsDBEncryptionKey is empty, and the other migrations read "panelist_id" that
 * migrateOfflineCacheData writes (falling back to "-1"). So secureStorageMigration must run first,
 * then migrateOfflineCacheData, then migrateSettingsData.
 */
package com.torvetia.odm.companion.data.migration

import android.content.SharedPreferences
import android.database.Cursor
import android.util.Log

import com.google.gson.Gson
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.data.local.sqlite.OfflineCacheDBHelper
import com.torvetia.odm.companion.data.local.sqlite.SettingsDBHelper
import com.torvetia.odm.companion.extension.panelistIdToHouseholdId
import com.torvetia.odm.companion.extension.panelistIdToPanelistId
import com.torvetia.odm.companion.model.db.AppUser
import com.torvetia.odm.companion.model.db.LocalAvatar
import com.torvetia.odm.companion.model.db.Notification
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.companion.model.db.WearReminder
import com.torvetia.odm.companion.model.gateway.Device
import com.torvetia.odm.companion.model.gateway.GatewayConfig
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateToken
import com.torvetia.odm.companion.repository.AppUserRepository
import com.torvetia.odm.companion.repository.LocalAvatarRepository
import com.torvetia.odm.companion.repository.NotificationsRepository
import com.torvetia.odm.companion.repository.PreferencesRepository
import com.torvetia.odm.companion.repository.WearRemindersRepository
import com.torvetia.odm.companion.util.crypto.AndroidKeyStore
import com.torvetia.odm.companion.util.crypto.SymmetricCrypto

import java.nio.charset.Charset
import java.util.Date

import kotlinx.coroutines.flow.collect

import nielsen.metersdk.fdl.FDL
import nielsen.metersdk.utilities.Base64

import org.json.JSONObject
import org.spongycastle.crypto.paddings.PKCS7Padding

/**
 * Holds no state of its own apart from the injected repositories; the one piece of shared state,
 * the decryption key, lives in the companion object.
 */
class XamarinMigration (
    private val appUserRepository: AppUserRepository,
    private val localAvatarRepository: LocalAvatarRepository,
    private val preferencesRepository: PreferencesRepository,
    private val wearRemindersRepository: WearRemindersRepository,
    private val notificationsRepository: NotificationsRepository,
    private val sharedPreferences: SharedPreferences
){
    /**
     * The long string constants are key names used to look up entries and properties inside the
     * decrypted account blob read by secureStorageMigration.
     */
    companion object{
        private const val TAG = "XamarinMigration"
        const val ALIAS = "com.torvetia.companionapp.xamarinessentials"
        private const val TOKEN_TYPE = "Bearer"
        private const val ACCOUNT_SERVICE ="Wearable.Android.WearableAppActivity.AccountService"
        private const val ACCESS_TOKEN = "Wearable.Android.WearableAppActivity.AccessToken"
        private const val EXPIRES_IN = "Wearable.Android.WearableAppActivity.ExpirationTime"
        private const val ID_TOKEN = "Wearable.Android.WearableAppActivity.IdToken"
        private const val REFRESH_TOKEN = "Wearable.Android.WearableAppActivity.RefreshToken"
        private const val OFFLINE_CACHE_DB_USERNAME = "Wearable.Android.WearableAppActivity.OfflineCacheDbUserName"
        private const val SETTINGS_DB_ENCRYPTION_KEY ="Wearable.Android.WearableAppActivity.Key"
        /**
         * Written only by secureStorageMigration and kept for the life of the process, so every
         * instance sees it. An empty value makes decryptNotification and decryptGatewayConfig
         * return null without attempting decryption.
         */
        var settingsDBEncryptionKey : String = ""
    }


    /**
     * This method is to migrate offline cache data using [OfflineCacheDBHelper] class.
     * Application User, Local Avatar, Wear Reminder and Notification data is migrated here.
     * **/
    suspend fun migrateOfflineCacheData(db: OfflineCacheDBHelper){
        // Data Migration
        // set once at least one user row has been migrated
        var userInserted = false
        // The helper may return a null cursor, in which case the use block is skipped; use closes
        // the cursor even if an insert throws.
        val userData = db.readUsers()
        userData?.use {
            while(userData.moveToNext()){
                val panelistId  = userData.getString(userData.getColumnIndex("PanelistId"))
                val isAdmin  = userData.getInt(userData.getColumnIndex("IsAdmin"))
                val lastSignedInAt = userData.getString(userData.getColumnIndex("LastSignedInAt"))
                Log.d(TAG,"insertAppUser $panelistId $isAdmin")
                // Every user row overwrites these SharedPref keys, so with several rows the last
                // row's panelist id becomes the current one used by the later migrations.
                SharedPref.write("current_panelist_id", panelistId)
                SharedPref.write("panelist_id", panelistId)
                SharedPref.write("household_id", panelistId.panelistIdToHouseholdId())
                Log.d(TAG,"LastLogin: $lastSignedInAt")
                SharedPref.write("last_login_at", lastSignedInAt)
                // The row's LastSignedInAt only goes to SharedPref; the AppUser gets the current
                // time for all three dates.
                appUserRepository.insertAppUser(
                    AppUser(
                        userId = panelistId,
                        isAdmin = isAdmin,
                        updatedDate = Date(),
                        createdDate = Date(),
                        lastSignedInAt = Date()
                    )
                )
                userInserted = true
            }
        }
        // Covers both a null cursor and a cursor with zero rows, so the app always ends with at
        // least one user.
        if(!userInserted){
            appUserRepository.addAnonymousUser()
        }

        val localAvatarData = db.readLocalAvatar()
        localAvatarData?.use {
            while (localAvatarData.moveToNext()){
                val appUserId = localAvatarData.getString(localAvatarData.getColumnIndex("AppUserId"))
                val subjectPanelistId = localAvatarData.getString(localAvatarData.getColumnIndex("SubjectPanelistId"))
                val avatarId =  localAvatarData.getInt(localAvatarData.getColumnIndex("Avatar"))
                val avatar = getAvatarNameById(avatarId)
                // Reads the id written by the user loop above, or "-1" if nothing was written; the
                // !! throws if SharedPref.read returns null.
                val id = SharedPref.read("panelist_id", "-1")!!
                localAvatarRepository.insertLocalAvatar(
                    LocalAvatar(
                        appUserId = appUserId,
                        SubjectPanelistId = subjectPanelistId,
                        avatar = avatar,
                        updatedDate = Date(),
                        createdDate = Date(),
                        userId = id
                    )
                )
            }
        }

        // Reminder rows keep their own AppUserId as userId, unlike avatars and notifications,
        // which take the current panelist id.
        val wearReminderData = db.readWearReminders()
        wearReminderData?.use {
            while (wearReminderData.moveToNext()){
                val reminderName = wearReminderData.getString(wearReminderData.getColumnIndex("Name"))
                val appUserId = wearReminderData.getString(wearReminderData.getColumnIndex("AppUserId"))
                val reminderDays = wearReminderData.getInt(wearReminderData.getColumnIndex("DaysEnabledMask"))
                val reminderTime = wearReminderData.getInt(wearReminderData.getColumnIndex("DayOffsetMins"))
                // DaysEnabledMask and DayOffsetMins are copied unchanged, so their encoding must
                // match what the WearReminder model expects.
                val reminderData = WearReminder(
                    userId = appUserId,
                    name = reminderName,
                    dayOffsetMins = reminderTime,
                    daysEnabledMask = reminderDays,
                    updatedDate = Date(),
                    createdDate = Date()
                )
                // Suspends until the repository flow completes, so each reminder is saved before
                // the next row is read.
                saveWearReminder(reminderData)
                FDL.d("XamarinMigration", "Reminder Data $reminderName")
            }
        }

        val notificationData = db.readNotifications()
        notificationData?.use {
            while (notificationData.moveToNext()){
                val notificationId  = notificationData.getInt(notificationData.getColumnIndex("NotificationId"))
                val  recipientId  = notificationData.getString(notificationData.getColumnIndex("RecipientId"))
                val  receivedAt  = notificationData.getString(notificationData.getColumnIndex("ReceivedAt"))
                // A NULL ReadAt stays null rather than becoming an empty string, so unread
                // notifications stay unread.
                val  readAt  = if(notificationData.isNull(notificationData.getColumnIndex("ReadAt"))) null
                else  notificationData.getString(notificationData.getColumnIndex("ReadAt"))
                val  isDeleted  = notificationData.getInt(notificationData.getColumnIndex("IsDeleted"))
                val  locale  = notificationData.getString(notificationData.getColumnIndex("Locale"))
                val  encryptedMsg  = notificationData.getBlob(notificationData.getColumnIndex("EncryptedMsg"))
                val  encryptedTitle  = notificationData.getBlob(notificationData.getColumnIndex("EncryptedTitle"))

                // Both return null when no key was loaded or the blob is NULL; the title and
                // message are then stored as empty strings.
                val msg = decryptNotification(encryptedMsg)
                val title = decryptNotification(encryptedTitle)
                val saveNotificationData = Notification(
                    notificationId = notificationId,
                    recipientId = recipientId,
                    receivedAt = receivedAt,
                    readAt = readAt,
                    deleted = isDeleted,
                    locale = locale,
                    title = title?: "",
                    message = msg?: "",
                    updatedDate = Date(),
                    createdDate = Date(),
                    userId = SharedPref.read("panelist_id", "-1")!!
                )
                saveNotifications(saveNotificationData)
                FDL.d("XamarinMigration", "Notification Data $notificationId")
            }
        }
    }


    /**
     * This method is to insert migrated wear reminder data in the local database.
     * **/
    private suspend fun saveWearReminder( reminderData: WearReminder){
        // collect waits for the whole flow, making the insert effectively synchronous for the
        // caller.
        wearRemindersRepository.addWearReminder(reminderData).collect{
            FDL.d(TAG, "Save Reminder ${it.data}")
        }
    }

    /**
     * This method is to migrate Notification data in the local database.
     * **/
    private suspend fun saveNotifications(notification: Notification){
        // Same pattern as saveWearReminder: each emitted result is only logged, and the call
        // returns once the flow finishes.
        notificationsRepository.addNotification(notification).collect{
            FDL.d(TAG, "Save Notification ${it.data}")
        }
    }


    /**
     * This method is to migrate preferences from the Xamarin app.
     * Migrates preferences and returns Gateway configuration data for further processing.
     * **/
    fun migrateSettingsData(db: SettingsDBHelper) : GatewayConfig?{
        // Unlike the offline cache migration, this cursor is closed explicitly after the loop
        // instead of through use.
        val settingsData : Cursor? = db.readPreferences()
        // Stays null unless a GWConfig row exists and decrypts; if several such rows exist, the
        // last one decoded is returned.
        var gatewayConfig : GatewayConfig ?=null
        val prefList : MutableList<PreferenceT> = mutableListOf()
        if (settingsData != null){
            while (settingsData.moveToNext()){
                val key = settingsData.getString(settingsData.getColumnIndex("Key"))
                val type = settingsData.getInt(settingsData.getColumnIndex("Type"))
                val value = settingsData.getString(settingsData.getColumnIndex("Value"))

                // The stored value is the Gson JSON of the decrypted GatewayConfig, not the
                // original ciphertext; when decryption yields null, the row is dropped.
                if(key =="GWConfig"){
                    gatewayConfig = decryptGatewayConfig(value)
                    gatewayConfig?.let {
                        val gwConfigEncrypted = Gson().toJson(gatewayConfig)
                        val prefData =  PreferenceT(
                            keyU = key,
                            type = type,
                            value = gwConfigEncrypted,
                            updatedDate = Date(),
                            createdDate = Date(),
                            userId = SharedPref.read("panelist_id", "-1")!!
                        )
                        prefList.add(prefData)
                        Log.d(TAG,"Config: $prefData")
                    }
                }else if(key.contains("WearRemindersEnabled")){
                    // The key must split on "_" into exactly two parts: "WearRemindersEnabled_abc"
                    // gives keyU "WearRemindersEnabled" and userId "abc", while
                    // "a_b_WearRemindersEnabled" gives null and is only logged.
                    val panelistId = key.split("_").let {
                        if (it.size == 2) return@let it else null
                    }
                    panelistId?.let {
                        val panelistIdPrimary = it[0]
                        val panelistIdSecondary = it[1]

                        val prefData =  PreferenceT(
                            keyU = panelistIdPrimary,
                            type = type,
                            value = value,
                            updatedDate = Date(),
                            createdDate = Date(),
                            userId = panelistIdSecondary
                        )
                        prefList.add(prefData)

                        // Matching ignores case, so "True" or "true" gives true and any other
                        // value gives false; the last matching row decides the stored status.
                        SharedPref.write("wear_reminder_status", value.equals("True", ignoreCase = true))
                        Log.d(TAG,"WearRemindersEnabled: $prefData")
                    }?: run {
                        Log.d(TAG,key)
                    }
                }else{
                    // Every other key is copied as is under the current panelist id, or "-1" if
                    // none was written.
                    val prefData =  PreferenceT(
                        keyU = key,
                        type = type,
                        value = value,
                        updatedDate = Date(),
                        createdDate = Date(),
                        userId = SharedPref.read("panelist_id", "-1")!!
                    )
                    prefList.add(prefData)
                    Log.d(TAG,"Preferences: $prefData")
                }
                Log.d(TAG, "Settings Data: $key : $value")
            }
            settingsData.close()
            // All preferences go in one batch after the loop; with a null cursor nothing is
            // inserted and no repository call is made.
            val preferenceInsert = preferencesRepository.addPreference(prefList)
            FDL.d(TAG, "Preferences Insert: $preferenceInsert")
        }
        return gatewayConfig

    }


    /**
     * This method is to migrate secure storage data, that is user data (Access Token, Refresh Token etc)
     * */
    fun secureStorageMigration() : UpdateToken?{
        sharedPreferences.edit()
        // A null from getString is mapped to an empty string, so the isNotEmpty check below also
        // covers a missing entry.
        val data = sharedPreferences.getString(ACCOUNT_SERVICE, "").let { it ?: return@let "" }
        var nData : UpdateToken ?= null
        if(data.isNotEmpty()){
            val cryptoKeyStore = AndroidKeyStore(ALIAS)
            // The stored value is Base64 text; decoding gives the bytes that the keystore entry
            // named by ALIAS decrypts into a JSON array.
            val decoded = Base64.decode(data)
            val dec  = cryptoKeyStore.decrypt(decoded)
            FDL.d(TAG,"PrefDataDec decrypted")
            // Parsed as an array of PreferencesDataItem, each with a username and a properties map
            // searched by the lookups below.
            val ndata = Gson().fromJson(dec, Array<PreferencesDataItem>::class.java)
            // migrate database theirs secureencKey
            settingsDBEncryptionKey = ndata.find {
                it.username == OFFLINE_CACHE_DB_USERNAME
            }?.properties?.get(SETTINGS_DB_ENCRYPTION_KEY)?: ""

            // Only whether the key is present is logged, never the key itself.
            FDL.d(TAG, "Settings DB EncryptionKey present: ${settingsDBEncryptionKey.isNotEmpty()}")
            if (settingsDBEncryptionKey.isNotEmpty()) {
                // Persisted through SharedPref with encrypt = true, and only when a key was found.
                SharedPref.write(
                    key = "xamarin_settings_db_encryption",
                    data = settingsDBEncryptionKey, // encrypted
                    encrypt = true
                )
            }

            // The first item whose properties contain the ID token key is treated as the token
            // entry; other items are ignored.
            val tokenDataItem : PreferencesDataItem ?= ndata.find {
                it.properties.containsKey(ID_TOKEN)
            }
            FDL.d(TAG, "Token Data Item: ${tokenDataItem?.username}")
            tokenDataItem?.let {item->
                val item_json = Gson().toJson(item)
                if(item_json != "null"){
                    val n_item = Gson().fromJson(item_json, PreferencesDataItem::class.java)
                    val props = n_item.properties
                    // Each !! throws NullPointerException if its property is missing, and toInt
                    // throws NumberFormatException if the expiry text is not an integer.
                    val token = props[ACCESS_TOKEN]!!
                    val expires_in = props[EXPIRES_IN]!!.toInt()
                    val id_token = props[ID_TOKEN]!!
                    val refresh_token = props[REFRESH_TOKEN]!!
                    // The household and panelist ids are both derived from the item's username
                    // through the extension functions.
                    val hh_id = n_item.username.panelistIdToHouseholdId()
                    val token_type = props[EXPIRES_IN]!!
                    val panelist_id = n_item.username.panelistIdToPanelistId()
                    // The arguments are positional, so their order must match the UpdateToken
                    // constructor; TOKEN_TYPE and false are constants, not read from the blob.
                    nData = UpdateToken(token, expires_in,  id_token, refresh_token, TOKEN_TYPE, hh_id, false, token_type, panelist_id)
                }
            }
        }else{
            FDL.d(TAG, "Wearable.Android.WearableAppActivity.AccountService data not available"
            )
        }
        return nData
    }


    /**
     * This method is to decrypt encrypted notification blobs from xamarin sqlite database.
     * */
    private fun decryptNotification(encryptedBytes: ByteArray?): String?{
        // The key check comes before the null check, so either condition alone yields null.
        if(settingsDBEncryptionKey.isEmpty()) {
            Log.d(TAG, "DB Key is Empty")
            return null
        }
        if(encryptedBytes == null){
            return null
        }
        Log.d(TAG, "DB Key is set")
        // The stored key text is wrapped in BEGIN and END lines before being passed with a PKCS7
        // padding instance to the Rijndael helper along with the raw blob bytes.
        val decrypted = SymmetricCrypto.decryptWithRijndael(
            "-----BEGIN AES SECRET KEY-----\n" + settingsDBEncryptionKey + "\n-----END AES SECRET KEY-----",
            encryptedBytes,
            PKCS7Padding()
        )
        // The decrypted bytes are read as UTF-8.
        val decryptedText = String(decrypted, Charset.forName("UTF-8"))

        Log.i(TAG,"Xamarin Notification decrypted")

        // trimIndent removes common leading indentation and blank first and last lines from the
        // decrypted text.
        return decryptedText.trimIndent()
    }


    /**
     * Decrypts the gateway config with the settings DB encryption key and parses it.
     */
    private fun decryptGatewayConfig(gwConfigEncrypted : String): GatewayConfig?{
        // Without the key, the GWConfig row yields null and migrateSettingsData skips storing it.
        if(settingsDBEncryptionKey.isEmpty()) {
            Log.d(TAG, "DB Key is Empty")
            return null
        }
        Log.d(TAG, "DB Key is set")
        val encryptedConfigData: String = gwConfigEncrypted
        if(encryptedConfigData.isEmpty()){
            Log.d(TAG, "GW Config is Empty")
            return null
        }
        Log.d(TAG, "GW Config: $encryptedConfigData")
        // Unlike decryptNotification, this variant takes Base64 text rather than raw bytes.
        val decrypted = SymmetricCrypto.decryptWithRijndaelBase64(
            "-----BEGIN AES SECRET KEY-----\n" + settingsDBEncryptionKey + "\n-----END AES SECRET KEY-----",
            encryptedConfigData,
            PKCS7Padding()
        )
        val decryptedText = String(decrypted, Charset.forName("UTF-8"))
        Log.i(TAG,"Xamarin Gateway Config decrypted")

        // Every getString, getInt and getJSONObject throws JSONException when its key is missing
        // or has the wrong type, so a partial config aborts the whole migration call.
        val jsonObject = JSONObject(decryptedText.trimIndent())
        val gwAccessKey = jsonObject.getString("privateKey")
        val gwRootCA =  jsonObject.getString("rootCert")
        val gwClientCA =  jsonObject.getString("clientCert")
        val certExpiryInterval = jsonObject.getInt("renewWindow")
        val householdName = jsonObject.getString("householdId")

        val dataObject = jsonObject.getJSONObject("data")
        // The only optional field: it is read from the top-level object, not from "data", and
        // defaults to 10 when absent.
        val connectionTimeout = jsonObject.optInt("companionAppConnectDelay", 10)
        val brokerServer = dataObject.getString("brokerHost")
        val brokerPort = dataObject.getInt("brokerPortNo")
        val clientKeepAlive = dataObject.getInt("keepAlive")
        val gwId = dataObject.getString("gatewayId")
        val gwAddress = dataObject.getInt("gatewayAddress")
        val networkKey = dataObject.getString("networkKey")

        // App Array
        val appArray = dataObject.getJSONArray("appKeys")
        // Copies the app keys in array order; an empty array gives an empty list.
        val appKeys : MutableList<String> = mutableListOf()
        for (i in 0 until appArray.length()) {
            appKeys.add(appArray.getString(i))
        }

        // Device array
        val jsonArray = jsonObject.getJSONArray("deviceCfg")
        val deviceList : MutableList<Device> = mutableListOf()
        (0 until jsonArray.length()).map {
            jsonArray.getJSONObject(it)
        }.forEach{
            val deviceName = it.getString("deviceId")
            val deviceAddress = it.getInt("deviceAddr")
            val deviceKey = it.getString("deviceKey")
            val deviceKeyTime = it.getInt("deviceKeyTime")
            deviceList.add(
                Device(
                    deviceAddress = deviceAddress,
                    deviceId = deviceName,
                    deviceKey = deviceKey,
                    deviceKeyTime = deviceKeyTime,
                    findEnable = false
                )
            )
        }

        // logLevel is a fixed value that is not read from the decrypted JSON; every other field
        // comes from the top-level or "data" objects parsed above.
        return GatewayConfig(
            appKeyList = appKeys,
            brokerHost = brokerServer,
            brokerPort = brokerPort,
            clientCert = gwClientCA,
            clientKey = gwAccessKey,
            deviceList = deviceList,
            gatewayId = gwId,
            householdId = householdName,
            keepAlive = clientKeepAlive,
            logLevel = 2,
            meshAddress = gwAddress,
            networkKey = networkKey,
            renewWindow = certExpiryInterval,
            rootCert = gwRootCA,
            companionAppConnectDelay = connectionTimeout,

            )

    }

}
