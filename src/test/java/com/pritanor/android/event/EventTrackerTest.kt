/*
 * Checks that each EventTracker call stores one events row with its numeric id in campaign_id, its
 * name in campaign_name and a JSON payload built from the call's arguments.
 */
package com.pritanor.android.event

import com.pritanor.android.TestSupport
import com.pritanor.android.notification.models.SMTNotificationData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTrackerTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun eachTrackedEventIsStoredWithItsIdNameAndArguments() {
        val tracker = EventTracker.getInstance(TestSupport.context)
        // These two fields are copied into the delivered event's payload as pnMeta and
        // isScheduledPN.
        val data = SMTNotificationData().apply { mPNMeta = """{"m":1}"""; mIsScheduledPN = 1 }
        tracker.trackNotificationDelivered("t1", "p1", 1, data)
        tracker.trackScheduledNotificationDelivered("t2", "p2", 3, data)
        tracker.trackNotificationClicked("t3", "{}", "app://x", 1, mapOf("a" to "b"), 0)
        tracker.trackNotificationDismissed("t4", "{}", 3, 1)
        tracker.trackEvent(19, "notification_reply", mapOf("reply" to "hi"), "system")
        tracker.trackInboxEvent("t6", null, 3)

        val rows = TestSupport.rows("SELECT * FROM events ORDER BY _id")
        // Rows come back in call order; each tracking method has its own fixed id and name, while
        // trackEvent takes both from its caller.
        assertEquals(listOf("12 notification_delivered", "15 scheduled_notification_delivered", "13 notification_clicked",
            "14 notification_dismissed", "19 notification_reply", "23 inbox_clicked"), rows.map { "${it["campaign_id"]} ${it["campaign_name"]}" })
        val json = rows.map { JSONObject(it["payload"]!!) }
        // trackEvent has no trid argument, so optString yields an empty string for row 5.
        assertEquals(listOf("t1", "t2", "t3", "t4", "", "t6"), json.map { it.optString("trid") })
        assertEquals(listOf("p1", 1, """{"m":1}""", 1), json[0].run { listOf(get("payload"), get("source"), get("pnMeta"), get("isScheduledPN")) })
        assertEquals(listOf("app://x", "b", 0), json[2].run { listOf(get("deepLink"), getJSONObject("attributes").get("a"), get("isScheduledPN")) })
        assertEquals(listOf(3, 1), json[3].run { listOf(get("source"), get("isScheduledPN")) })
        assertEquals(listOf("hi", "system"), json[4].run { listOf(getJSONObject("payload").get("reply"), get("source")) })
        // A null deep link is stored as JSON null, and the inbox event's last argument becomes
        // status.
        assertEquals(listOf(true, 3), json[5].run { listOf(isNull("deepLink"), get("status")) })
    }
}
