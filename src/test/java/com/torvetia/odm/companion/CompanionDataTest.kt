package com.torvetia.odm.companion

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import com.torvetia.odm.companion.data.local.database.NCADatabase
import com.torvetia.odm.companion.data.local.database.NCAReportDatabase
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.db.AppUser
import com.torvetia.odm.companion.model.db.FAMStatus
import com.torvetia.odm.companion.model.db.LocalAvatar
import com.torvetia.odm.companion.model.db.Notification
import com.torvetia.odm.companion.model.db.Permission
import com.torvetia.odm.companion.model.db.WearReminder
import com.torvetia.odm.companion.model.jsbridgemodel.wearreminder.crud.add.Days
import com.torvetia.odm.companion.model.state.WearReminders
import com.torvetia.odm.companion.util.CommonMethods
import com.torvetia.odm.companion.util.gateway.AppUpgrade
import com.torvetia.odm.companion.util.wear_reminder.WearReminderBroadcast
import com.torvetia.odm.companion.util.wear_reminder.WearReminderUtil
import kotlinx.coroutines.flow.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.companion.data.migration.XamarinMigration
import org.junit.After
import org.junit.Before
import org.spongycastle.crypto.engines.RijndaelEngine
import org.spongycastle.crypto.modes.CBCBlockCipher
import org.spongycastle.crypto.paddings.PKCS7Padding
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.crypto.params.ParametersWithIV
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import java.util.Calendar
import java.util.Date

/**
 * The companion's Room data through SingleApp's repositories, the wear reminders' alarms and the
 * upgrade's import of the legacy app's data.
 */
class CompanionDataTest : CompanionTestBase() {
    private companion object {
        const val LEGACY = "Wearable.Android.WearableAppActivity"
    }

    @Before
    fun installDeviceKeyStore() = DeviceKeyStore.install()

    @After
    fun uninstallDeviceKeyStore() {
        GatewayAdapter.disposeInstance()
        DeviceKeyStore.uninstall()
    }

    /** A value of the legacy settings database: Rijndael (CBC, PKCS7) with a leading IV, in Base64. */
    private fun rijndael(key: ByteArray, text: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = PaddedBufferedBlockCipher(CBCBlockCipher(RijndaelEngine(128)), PKCS7Padding())
        cipher.init(true, ParametersWithIV(KeyParameter(key), iv))
        val data = text.toByteArray()
        val out = ByteArray(cipher.getOutputSize(data.size))
        val length = cipher.processBytes(data, 0, data.size, out, 0)
        cipher.doFinal(out, length)
        return java.util.Base64.getEncoder().encodeToString(iv + out)
    }

    @Test
    fun theRepositoriesKeepTheRowsInTheDatabasesThatOpenOnce() = io {
        assertSame(app.database, NCADatabase.getDatabase(app))
        assertSame(NCAReportDatabase.getDatabase(app), NCAReportDatabase.getDatabase(app))
        val now = Date()
        // The anonymous user is added once, the signed-in one beside it.
        app.appUserRepository.addAnonymousUser()
        app.appUserRepository.addAnonymousUser()
        app.appUserRepository.insertAppUser(AppUser("7001", 1, now, now, now))
        assertEquals(listOf("-1", "7001"), app.appUserRepository.getAllAppUser().map { it.userId }.sorted())

        app.localAvatarRepository.insertLocalAvatars(listOf(LocalAvatar(0, "7001", "7002", "owl", now, now, "7001")))
        assertEquals("owl", app.localAvatarRepository.getLocalAvatars().data!!.single().avatar)

        val notifications = app.notificationsRepository
        notifications.addNotification(Notification(0, 9, "7001", "2026-12-01", null, 0, "en", "Hello", "Wear it", now, now, "7001")).toList()
        assertEquals("Wear it", notifications.getAllNotifications().toList().last().data!!.single().message)
        notifications.deleteAllNotifications().toList()
        assertTrue(notifications.getAllNotifications().toList().last().data!!.isEmpty())

        // A permission's new state replaces the old.
        val permissions = app.permissionStatusRepository
        permissions.addPermission(listOf(Permission("location", "off", "on", now, now), Permission("bluetooth", "on", "on", now, now)))
        permissions.addPermission(listOf(Permission("location", "on", "on", now, now)))
        assertEquals("on", permissions.getPermissionStatus("location").data!!.appLevel)
        assertEquals(2, permissions.getAllPermissionStatus().data!!.size)

        // The latest find-a-meter status is read first.
        app.famStatusRepository.addFAMStatus(FAMStatus(0, "7001", "7001", "2026-12-01 10:00:00", "2026-12-01 10:01:00", "success"))
        val second = app.famStatusRepository.addFAMStatus(FAMStatus(0, "7001", "7001", "2026-12-02 10:00:00", "2026-12-02 10:00:30", "timeout")).data!!
        assertEquals("timeout", app.famStatusRepository.readFAMStatus().data!!.status)
        assertEquals(1, app.famStatusRepository.deleteFAMStatus(second).data)
        assertEquals("success", app.famStatusRepository.readFAMStatus().data!!.status)

        val id = app.wearRemindersRepository.addWearReminder(WearReminder(0, "7001", "Morning", 480, 2, now, now)).toList().last().data!!
        assertEquals(id, app.wearRemindersRepository.getAllWearReminders().toList().last().data!!.single().id)
    }

    @Test
    fun findAMeterStatusesOlderThanAWeekArePrunedAndTheOthersSentThenRemoved() {
        val viewModel = signedInViewModel()
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
        val recent = format.format(Date(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY))
        val old = format.format(Date(System.currentTimeMillis() - 10 * AlarmManager.INTERVAL_DAY))
        io {
            app.famStatusRepository.addFAMStatus(FAMStatus(0, "7001", "APP", recent, recent, "Meter Found"))
            app.famStatusRepository.addFAMStatus(FAMStatus(0, "7001", "APP", old, old, "Connection Timed Out"))
        }
        viewModel.syncFAMStatus()
        until { io { app.famStatusRepository.readFAMStatus().data } == null }
        val sent = org.json.JSONObject(server.received("/findameter").single())
        assertEquals(listOf(recent, "Meter Found"), listOf(sent.getString("initatedTime"), sent.getString("status")))
    }

    @Test
    fun aReminderIsArmedOnEachChosenWeekdayFiresWhileRemindersAreOnAndRearmsAWeekLater() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val days = Days(friday = false, monday = true, saturday = false, sunday = false, thursday = false, tuesday = false, wednesday = true)
        val reminder = WearReminder(4, "7001", "Wear your meter", 8 * 60 + 30, CommonMethods.findIntegerByDays(days), Date(), Date())
        WearReminderUtil.setWearReminders(app, WearReminders(listOf(reminder)))

        // One alarm on Monday and one on Wednesday at 08:30, within the coming week.
        val armed = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).requestCode }
        assertEquals(setOf(41, 43), armed.keys)
        for ((code, day) in listOf(41 to Calendar.MONDAY, 43 to Calendar.WEDNESDAY)) {
            val at = Calendar.getInstance().apply { timeInMillis = armed.getValue(code).triggerAtTime }
            assertEquals(day, at[Calendar.DAY_OF_WEEK])
            assertEquals(8, at[Calendar.HOUR_OF_DAY])
            assertEquals(30, at[Calendar.MINUTE])
            assertTrue(at.timeInMillis - System.currentTimeMillis() in 0..AlarmManager.INTERVAL_DAY * 7)
        }

        // Monday's alarm fires: the reminder is posted and Monday is armed a week on.
        val monday = armed.getValue(41)
        val fired = shadowOf(monday.operation).savedIntent
        WearReminderBroadcast().onReceive(app, fired)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(41)
        assertEquals("Wear your meter", shadowOf(posted).contentText)
        val rearmed = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == 41 }
        assertEquals(monday.triggerAtTime + AlarmManager.INTERVAL_DAY * 7, rearmed.triggerAtTime)

        // Reminders turned off: none is armed again and a late alarm posts nothing.
        SharedPref.write("wear_reminder_status", false)
        WearReminderUtil.setWearReminders(app, WearReminders(listOf(reminder)))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        WearReminderBroadcast().onReceive(app, fired)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun theUpgradeImportsTheLegacyUsersAvatarsRemindersSettingsGatewayAndTokensOnce() {
        SharedPref.write("panelist_id", "-1")
        // The legacy secure storage: its accounts, encrypted with the device key store's key, hold the
        // tokens and the key of the settings database's encrypted values.
        val databaseKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val accounts = org.json.JSONArray()
            .put(org.json.JSONObject().put("username", "$LEGACY.OfflineCacheDbUserName")
                .put("properties", org.json.JSONObject().put("$LEGACY.Key", java.util.Base64.getEncoder().encodeToString(databaseKey))))
            .put(org.json.JSONObject().put("username", "1-700-1").put("properties", org.json.JSONObject()
                .put("$LEGACY.AccessToken", "legacy-access").put("$LEGACY.ExpirationTime", "3600")
                .put("$LEGACY.IdToken", "legacy-id").put("$LEGACY.RefreshToken", "legacy-refresh")))
        val deviceKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        DeviceKeyStore.keys[XamarinMigration.ALIAS] = deviceKey
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, deviceKey, GCMParameterSpec(128, iv)) }
            .doFinal(accounts.toString().toByteArray())
        app.getSharedPreferences(XamarinMigration.ALIAS, 0).edit()
            .putString("$LEGACY.AccountService", java.util.Base64.getEncoder().encodeToString(iv + sealed)).commit()
        val legacyGateway = org.json.JSONObject().put("privateKey", "key").put("rootCert", "root").put("clientCert", "client")
            .put("renewWindow", 30).put("householdId", "700")
            .put("data", org.json.JSONObject().put("brokerHost", "localhost").put("brokerPortNo", 8883).put("keepAlive", 60)
                .put("gatewayId", "gw700").put("gatewayAddress", 1).put("networkKey", "00112233445566778899aabbccddeeff")
                .put("appKeys", org.json.JSONArray().put("ffeeddccbbaa99887766554433221100")))
            .put("deviceCfg", org.json.JSONArray().put(org.json.JSONObject().put("deviceId", "M1").put("deviceAddr", 2)
                .put("deviceKey", "dk").put("deviceKeyTime", 5)))
        fun legacy(name: String, vararg statements: String) {
            val file = app.getDatabasePath(name).apply { parentFile!!.mkdirs() }
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db -> statements.forEach { db.execSQL(it) } }
        }
        legacy("OfflineCache.db",
            "CREATE TABLE AppUser (PanelistId TEXT, IsAdmin INTEGER, LastSignedInAt TEXT)",
            "INSERT INTO AppUser VALUES ('1-700-1', 1, '2024-05-01')",
            "CREATE TABLE LocalAvatar (AppUserId TEXT, SubjectPanelistId TEXT, Avatar INTEGER)",
            "INSERT INTO LocalAvatar VALUES ('1-700-1', '1-700-2', 3)",
            "CREATE TABLE WearReminder (Name TEXT, AppUserId TEXT, DaysEnabledMask INTEGER, DayOffsetMins INTEGER)",
            "INSERT INTO WearReminder VALUES ('Morning', '1-700-1', 2, 480)",
            "CREATE TABLE Notification (NotificationId INTEGER, RecipientId TEXT, ReceivedAt TEXT, ReadAt TEXT, " +
                "IsDeleted INTEGER, Locale TEXT, EncryptedMsg BLOB, EncryptedTitle BLOB)")
        legacy("Settings.db",
            "CREATE TABLE Preference (Key TEXT, Type INTEGER, Value TEXT)",
            "INSERT INTO Preference VALUES ('WearRemindersEnabled_1-700-1', 1, 'False')",
            "INSERT INTO Preference VALUES ('Language', 2, 'Spanish')",
            "INSERT INTO Preference VALUES ('GWConfig', 1, '${rijndael(databaseKey, legacyGateway.toString())}')")

        // The app was replaced by the upgrade.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        until { SharedPref.read("app_migrated", false) }

        assertEquals("1-700-1", SharedPref.read("panelist_id", null))
        assertEquals("700", SharedPref.read("household_id", null))
        io {
            assertTrue(app.appUserRepository.getAllAppUser().any { it.userId == "1-700-1" && it.isAdmin == 1 })
            assertEquals("1-700-2", app.localAvatarRepository.getLocalAvatars().data!!.single().SubjectPanelistId)
            val reminder = app.wearRemindersRepository.getAllWearReminders().toList().last().data!!.single()
            assertEquals(listOf("Morning", 2, 480), listOf(reminder.name, reminder.daysEnabledMask, reminder.dayOffsetMins))
            assertEquals("Spanish", app.preferencesRepository.getPreference(listOf("Language")).data!!.single().value)
        }
        assertFalse(SharedPref.read("wear_reminder_status", true))
        val tokens = org.json.JSONObject(SharedPref.read("auth_token_data", null, true)!!)
        assertEquals(listOf("legacy-id", "legacy-refresh", "legacy-access"),
            listOf(tokens.getString("IdToken"), tokens.getString("RefreshToken"), tokens.getString("AccessToken")))
        val gateway = com.google.gson.Gson().fromJson(io { app.preferencesRepository.getPreference(listOf("GWConfig")).data }!!
            .single().value, com.torvetia.odm.companion.model.gateway.GatewayConfig::class.java)
        assertEquals(listOf("gw700", "localhost", 8883, "client", "M1"),
            listOf(gateway.gatewayId, gateway.brokerHost, gateway.brokerPort, gateway.clientCert, gateway.deviceList!!.single().deviceId))

        // A later start (the hourly wake-up call, a boot) finds the import done.
        var message: String? = null
        AppUpgrade(app).doAppUpgradeMigration { message = it }
        until { message != null }
        assertEquals("Already migrated", message)
        assertEquals(1, io { app.wearRemindersRepository.getAllWearReminders().toList().last().data!!.size })
    }
}
