package com.torvetia.odm.companion

import android.app.AlarmManager
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.util.wear_reminder.messageExtra
import kotlinx.coroutines.flow.toList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.play.ShadowGmsRpc
import java.util.Base64
import java.util.Calendar

/**
 * The web app's wear reminders: the page reads them (getWearReminderDetails), adds, edits and
 * deletes them (setWearRemindersAction) and turns them off and on (setPermissionStatus); their
 * alarms follow.
 */
@Config(shadows = [ShadowGmsRpc::class, CompanionScreenTestBase.ScriptWebView::class])
class CompanionWearRemindersTest : CompanionScreenTestBase() {
    private val week = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")

    private fun reminder(id: String, action: String, time: String, vararg days: String) = JSONObject()
        .put("id", id).put("actionType", action).put("reminderTime", time).put("title", "Anna's meter")
        .put("days", JSONObject().apply { week.forEach { put(it, it in days) } })

    @Test
    fun thePageAddsEditsTurnsOffAndOnAndDeletesAReminderAndItsAlarmsFollow() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun armed() = alarms.scheduledAlarms.associate { shadowOf(it.operation).requestCode to it }
        val screen = open()
        command(screen, "updateToken", JSONObject().put("token_data",
            Base64.getEncoder().encodeToString(tokens.toString().toByteArray())))
        until { io { app.appUserRepository.getAllAppUser() }.any { it.userId == "7001" } }
        // Each change the page makes comes back as the reminders' details.
        fun details(cmd: String, data: JSONObject): JSONObject {
            val seen = messages("setWearReminderDetails").size
            command(screen, cmd, data)
            until { idle(); messages("setWearReminderDetails").size > seen }
            return messages("setWearReminderDetails").last().getJSONObject("data")
        }
        assertEquals(0, details("getWearReminderDetails", JSONObject()).getJSONArray("reminders").length())

        // Added for Monday and Wednesday: an alarm for each, and the page learns its id.
        val added = details("setWearRemindersAction", reminder("", "Add", "08:30 AM", "monday", "wednesday"))
            .getJSONArray("reminders").getJSONObject(0)
        assertEquals("Anna's meter", added.getString("title"))
        val id = added.getString("id")
        assertEquals(setOf("${id}1", "${id}3"), armed().keys.map { "$it" }.toSet())
        assertEquals("Anna's meter", shadowOf(armed().values.first().operation).savedIntent.getStringExtra(messageExtra))

        // Edited to Tuesday evening: Monday's and Wednesday's alarms go, Tuesday's is set at 19:15.
        val edited = details("setWearRemindersAction", reminder(id, "Edit", "07:15 PM", "tuesday"))
        assertEquals("07:15 PM", edited.getJSONArray("reminders").getJSONObject(0).getString("reminderTime"))
        val tuesday = Calendar.getInstance().apply { timeInMillis = armed().values.single().triggerAtTime }
        assertEquals("${id}2", "${armed().keys.single()}")
        assertEquals(listOf(Calendar.TUESDAY, 19, 15),
            listOf(tuesday[Calendar.DAY_OF_WEEK], tuesday[Calendar.HOUR_OF_DAY], tuesday[Calendar.MINUTE]))

        // Reminders off in the page's settings: no alarm is left; on again: Tuesday's is back.
        fun notifications(level: String) = JSONObject().put("status",
            JSONObject().put("notifications", JSONObject().put("appLevel", level)))
        assertFalse(details("setPermissionStatus", notifications("off")).getBoolean("isWearRemindersOn"))
        assertFalse(SharedPref.read("wear_reminder_status", true))
        assertTrue(armed().isEmpty())
        assertTrue(details("setPermissionStatus", notifications("on")).getBoolean("isWearRemindersOn"))
        assertEquals("${id}2", "${armed().keys.single()}")

        // Deleted: its alarms are cancelled and its row is gone.
        command(screen, "setWearRemindersAction", reminder(id, "Delete", "07:15 PM", "tuesday"))
        assertTrue(armed().isEmpty())
        until { io { app.wearRemindersRepository.getAllWearReminders().toList().last().data!!.isEmpty() } }
    }
}
