/*
 * Each test feeds pushes with a schDt through the app's message receiver, runs the job work that
 * receipt queues, and then checks the pushNotification rows, the events table and the alarms held
 * by Robolectric's shadow AlarmManager. A scheduled push is stored with schedule_status s and gets
 * an exact RTC_WAKEUP alarm at its schDt, and nothing is shown yet. Firing that alarm shows the
 * push and moves its row to r. Storing and arming happen in the queued job work, so every delivery
 * is followed by runJobs, and TestSupport.reset clears the shared state before each test.
 */
package com.pritanor.android.notification

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.pritanor.android.TestSupport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestSupport.Jobs::class])
class ScheduledPushTest {

    /**
     * A getter, so each read asks the current TestSupport.context instead of one captured when the
     * test object was built.
     */
    private val alarmManager get() = TestSupport.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val alarms get() = shadowOf(alarmManager)
    /**
     * UTC to whole seconds, the form schDt and ttl are sent in; parsing the same string back gives
     * the epoch millis an alarm must fire at.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Drops the milliseconds: called at 12:00:00.750 UTC, at(10) gives 12:10:00, which is 750 ms
     * before now plus 600000, so an alarm matching it was set from the parsed schDt. The L keeps
     * the product a Long.
     */
    private fun at(minutes: Int) = format.format(Date(System.currentTimeMillis() + minutes * 60_000L))

    /** A Smartech push as Firebase hands it over, then the JobIntentService work it queued. */
    private fun push(trid: String, vararg extra: Pair<String, Any>) {
        TestSupport.receive(TestSupport.smartechMessage(TestSupport.smtPayload(trid, "simple", *extra)))
        TestSupport.runJobs()
    }

    /**
     * single() also fails the test when the trid was stored no times or more than once.
     */
    private fun status(trid: String) = TestSupport.rows("SELECT * FROM pushNotification WHERE tr_id = ?", trid).single()["schedule_status"]

    /** Fires the alarm as AlarmManager does (its PendingIntent reaches SMTScheduledPNReceiver), then the job it queues. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        // The receiver runs only when the main looper is idled, and the job it queues only on
        // runJobs, so these steps must stay in this order.
        TestSupport.idle()
        TestSupport.runJobs()
    }

    @Test
    fun scheduledPushesSetAlarmsAndAreShownWhenTheyFire() {
        val first = at(10)
        val second = at(20)
        push("trid-1", "schDt" to first, "ttl" to at(60))
        push("trid-2", "schDt" to second, "ttl" to at(60))

        assertTrue(TestSupport.notifications().isEmpty())
        assertEquals("s", status("trid-1"))
        assertEquals("s", status("trid-2"))
        // Alarms are listed in the order they were set, each at its own schDt to the second.
        assertEquals(listOf(first, second).map { format.parse(it)!!.time }, alarms.scheduledAlarms.map { it.triggerAtMs })
        assertTrue(alarms.scheduledAlarms.all { it.getType() == AlarmManager.RTC_WAKEUP && it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
        // One row per push, already written before any alarm fires, so delivery is recorded when
        // the push is scheduled.
        assertEquals(2, TestSupport.rows("SELECT * FROM events WHERE campaign_id = 12").size)

        fire(alarms.scheduledAlarms[0])

        assertEquals(listOf("Title trid-1"), TestSupport.notifications().map { TestSupport.title(it) })
        // Only the fired push changes state; trid-2 keeps status s.
        assertEquals("r", status("trid-1"))
        assertEquals("s", status("trid-2"))
    }

    @Test
    fun expiredPushIsNotStoredAndSetsNoAlarm() {
        val time = at(10)
        // A ttl equal to schDt counts as expired, so the push leaves no row and no alarm.
        push("trid-1", "schDt" to time, "ttl" to time)

        assertTrue(TestSupport.rows("SELECT * FROM pushNotification").isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun sameCollapseKeyReplacesTheFirstAlarm() {
        push("trid-1", "schDt" to at(10), "ttl" to at(60), "collapseKey" to "sale")
        val second = at(20)
        push("trid-2", "schDt" to second, "ttl" to at(60), "collapseKey" to "sale")

        // The second push with the same collapseKey cancels the first alarm and marks the first
        // row c, leaving one alarm at the newer schDt.
        assertEquals(listOf(format.parse(second)!!.time), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertEquals("c", status("trid-1"))
        assertEquals("s", status("trid-2"))
    }

    /** The snoozed row's payload has no schDt: reading it fails, and the row after it still comes back. */
    @Test
    fun bootCompletedSkipsAnUnreadableRowAndRearmsTheNext() {
        // Sending this button's PendingIntent, then idling and running jobs, leaves the snoozed
        // push stored with status s.
        val snooze = JSONArray().put(JSONObject().put("aTyp", 4).put("actionName", "Later").put("config", JSONObject().put("intl", 900)))
        push("snoozed", "actionButton" to snooze)
        TestSupport.notifications().single().actions[0].actionIntent.send()
        TestSupport.idle()
        TestSupport.runJobs()
        val scheduled = at(40)
        push("trid-2", "schDt" to scheduled, "ttl" to at(60))
        assertEquals(listOf("snoozed", "trid-2"), TestSupport.rows("SELECT tr_id FROM pushNotification WHERE schedule_status = 's'").map { it["tr_id"] })
        // Clears every alarm, so any alarm seen afterwards was set by the boot handling.
        alarmManager.cancelAll()

        // setPackage makes the broadcast explicit to this app, so its own boot receiver gets it.
        TestSupport.context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(TestSupport.context.packageName))
        TestSupport.idle()
        TestSupport.runJobs()

        // Only trid-2 is re-armed: the unreadable snoozed row is skipped without ending the pass
        // over the rows.
        assertEquals(listOf(format.parse(scheduled)!!.time), alarms.scheduledAlarms.map { it.triggerAtMs })
    }

    @Test
    fun bootCompletedRearmsStoredScheduledPushes() {
        push("trid-1", "schDt" to at(10), "ttl" to at(60))
        val second = at(20)
        push("trid-2", "schDt" to second, "ttl" to at(60))
        // trid-1 fires and turns r, so only trid-2, still at s, should be re-armed.
        fire(alarms.scheduledAlarms[0])
        alarmManager.cancelAll() // the reboot drops every alarm

        TestSupport.context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(TestSupport.context.packageName))
        TestSupport.idle()
        TestSupport.runJobs()

        assertEquals(listOf(format.parse(second)!!.time), alarms.scheduledAlarms.map { it.triggerAtMs })
        // Still two: re-arming after boot records no further delivery event.
        assertEquals(2, TestSupport.rows("SELECT * FROM events WHERE campaign_id = 12").size)
    }
}
