/*
 * Exercises DbManager against a real SQLite database under Robolectric, with one test per group of
 * tables. The groups are stored pushes and their trid variants, collapse keys and scheduled
 * status, inbox tabs, in-app events and rules, geofences, and the default preference file. Each
 * test starts from reset so that a fresh DbManager opens this test's database. It writes through
 * the library's methods and checks both the return values and the raw rows.
 */
package com.pritanor.android.database

import com.pritanor.android.TestSupport
import com.pritanor.android.geofence.GeoFence
import com.pritanor.android.geofence.GeoFenceGroup
import com.pritanor.android.inapp.model.InAppData
import com.pritanor.android.network.models.InboxResponse.InboxMessage
import com.pritanor.android.notification.NotificationParser
import com.pritanor.android.preference.PreferenceManager
import com.pritanor.android.utility.NotificationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

/** The rules of the SDK database, through DbManager as the library calls it, over real SQLite. */
@RunWith(RobolectricTestRunner::class)
class DatabaseRulesTest {
    private val context get() = TestSupport.context
    private lateinit var db: DbManager

    @Before
    fun setUp() {
        // reset must come first; otherwise getInstance returns the DbManager built for the
        // previous test's app.
        TestSupport.reset()
        db = DbManager.getInstance(WeakReference(context))
    }

    private fun push(trid: String, vararg extra: Pair<String, Any>) =
        TestSupport.smartechPush(TestSupport.smtPayload(trid, "simple", *extra)).toString()

    /** Stores a push with a collapse key as the push-amp worker does. */
    private fun saveCollapsed(trid: String, key: String, date: String, id: Int) {
        val payload = push(trid, "collapseKey" to key, "publishedDate" to date)
        // Source 3 and a fixed notificationId let the test choose which pushes share an id.
        db.saveNotification(trid, payload, 3, NotificationParser().parseNotification(payload, 3)!!.apply { notificationId = id })
    }

    /**
     * Reads the raw schedule_status of the first row for the trid.
     */
    private fun status(trid: String) = TestSupport.rows("SELECT schedule_status FROM pushNotification WHERE tr_id = ?", trid)[0]["schedule_status"]

    @Test
    fun storedPushesAreReadUpdatedAndKnownByTheirBaseTridPerSource() {
        db.saveNotificationPayload("t1", push("t1"), 1)
        db.saveNotificationPayload("x-t9-y", push("x-t9-y"), 10)
        db.updateBooleanColumn("t1", "isClicked", true)
        db.setNotificationId("t1", 5)
        assertEquals(listOf("t1", "Title t1", 5, push("t1")), db.getNotificationData("t1")!!.run { listOf(mTrid, mTitle, notificationId, mPayload) })
        assertEquals(listOf(true, false), listOf("t1", "x-t9-y").map { db.isNotificationClicked(it) })
        assertNull(db.getNotificationData("t2"))
        // Expected: the base t1 matches for sources 1 and 3, and t9AR matches the trid "x-t9-y"
        // stored under source 10. A wrong source (2 for t1AR, 1 for t9AR), the unknown base t2 and
        // the non-suffix XR all miss.
        val stored = listOf("t1" to 1, "t1AR" to 1, "t1IR" to 3, "t9AR" to 10, "t1AR" to 2, "t1XR" to 1, "t2AR" to 1, "t9AR" to 1)
            .filter { (trid, source) -> db.isNotificationStored(trid, source) }
        assertEquals(listOf("t1" to 1, "t1AR" to 1, "t1IR" to 3, "t9AR" to 10), stored)
    }

    @Test
    fun collapseKeysGroupPushesAndScheduledStatusFollowsUpdates() {
        saveCollapsed("a1", "sale", "2024-01-01T10:00:00", 7)
        saveCollapsed("a2", "sale", "2024-01-03T10:00:00", 7)
        saveCollapsed("b1", "it's", "2024-01-02T10:00:00", 8)
        // Both pushes under sale were saved with id 7, so that key reports 7, while a key with no
        // rows reports 0.
        assertEquals(7, db.getNotificationIdForCollapse("sale"))
        assertEquals(0, db.getNotificationIdForCollapse("none"))
        // The apostrophe in "it's" checks that collapseSetToString doubles the quote. One push per
        // key comes back, and for sale it is a2 rather than the older a1.
        val latest = db.getNotificationsByCollapse(NotificationUtils.collapseSetToString(setOf("sale", "it's")))!!
        assertEquals(listOf("b1" to 8, "a2" to 7), latest.map { it.mTrid to it.notificationId })
        assertNull(db.getNotificationsByCollapse("'none'"))

        db.saveScheduledNotification("b1", "2099-01-01T10:00:00", "s")
        db.updateCollapseKey("a2", "sale")
        // Expected after these calls: a1, the older push under sale, reads "c", b1 keeps "s", and
        // a2 does not read "c".
        assertEquals(listOf("c", "s"), listOf("a1", "b1").map { status(it) })
        assertTrue(status("a2") != "c")
        assertEquals(listOf("b1"), db.getScheduledNotifications()!!.map { it.notificationData.mTrid })
        db.updateScheduledStatus("b1", "r")
        // Once b1 has left "s", the scheduled list is null rather than empty.
        assertNull(db.getScheduledNotifications())

        val time = TestSupport.rows("SELECT time FROM pushNotification WHERE tr_id = 'a1'")[0]["time"]!!.toLong()
        // With a cutoff of time - 1 the row stays, and with a cutoff equal to its own time it is
        // removed, so a row at the cutoff counts as before it.
        db.deleteNotificationsBefore(time - 1)
        assertTrue(db.isNotificationStored("a1", 3))
        db.deleteNotificationsBefore(time)
        assertFalse(db.isNotificationStored("a1", 3))

        // A first call whose context is already gone opens no database: the collapse count falls back to 0.
        TestSupport.reset()
        // WeakReference(null) models a context that has already been collected.
        assertEquals(0, DbManager.getInstance(WeakReference(null)).getNotificationIdForCollapse("sale"))
    }

    @Test
    fun inboxTabsFilterByStoredStatusNewestFirst() {
        // publishedDate is the index 0 to 3, so x is the newest and the rows read back in the
        // order x, c, v, d.
        listOf("d" to "sent", "v" to "viewed", "c" to "clicked", "x" to "dismissed").forEachIndexed { i, (trid, state) ->
            db.insertQueuedNotification(InboxMessage().apply { trId = trid; payload = push(trid); status = state; publishedDate = i.toLong() })
        }
        fun tab(n: Int) = db.getInboxNotifications(n)!!.map { it.mTrid + ":" + it.mStatus }
        // Expected: a stored "sent" reads back as "delivered". Tab 1 lists everything, tab 2 drops
        // dismissed, tab 3 keeps only clicked, and tab 4 keeps delivered and viewed.
        assertEquals(listOf("x:dismissed", "c:clicked", "v:viewed", "d:delivered"), tab(1))
        assertEquals(listOf("c:clicked", "v:viewed", "d:delivered"), tab(2))
        assertEquals(listOf("c:clicked"), tab(3))
        assertEquals(listOf("v:viewed", "d:delivered"), tab(4))
        assertEquals(3, db.countInboxNotifications(2))
        // Status 4 moves d out of tab 4. The unknown status 9 still returns true and leaves x
        // reading "delivered", and an unknown trid returns false.
        assertTrue(db.markInboxStatus("d", 4))
        assertEquals(listOf("v:viewed"), tab(4))
        assertTrue(db.markInboxStatus("x", 9))
        assertEquals("delivered", db.getInboxNotification("x")!!.mStatus)
        assertFalse(db.markInboxStatus("missing", 3))
    }

    @Test
    fun eventsMatchPayloadsAndTheirLatestTypePerCampaignAndPeriod() {
        val now = (System.currentTimeMillis() / 1000).toInt()
        db.saveInAppEvent(5, "a", """{"page":"home","n":2}""", EventTable.TYPE_SHOWN)
        db.saveInAppEvent(5, "a", """{"page":"cart"}""", EventTable.TYPE_BLOCKED)
        db.saveInAppEvent(6, null, "not json", EventTable.TYPE_SHOWN)
        fun payloads(vararg p: Pair<String, Any>) = db.getInAppCampaigns(hashMapOf(*p))!!.map { it.eventPayload }
        // A row matches only when every given pair is in its payload, so n 2 matches and n 3 does
        // not. An empty map matches all three rows, including the one that is not JSON.
        assertEquals(listOf("""{"page":"home","n":2}"""), payloads("page" to "home", "n" to 2))
        assertEquals(emptyList<String>(), payloads("page" to "home", "n" to 3))
        assertEquals(3, payloads().size)
        // Expected: one entry per campaign id holding its latest type, so campaign 5 gives
        // "blocked". A start one minute ahead, or a one-second period ending before now, finds
        // nothing.
        assertEquals(mapOf("5" to "blocked", "6" to "shown"), db.getStatusMap(now))
        assertEquals(emptyMap<String, String>(), db.getStatusMap(now + 60))
        assertEquals(mapOf("5" to "blocked", "6" to "shown"), db.getPeriodStatusMap(60, now))
        assertEquals(emptyMap<String, String>(), db.getPeriodStatusMap(1, now - 1))
        assertTrue(db.isInAppShown(5) && db.isInAppBlocked(5))
        assertFalse(db.isInAppBlocked(6))
        // Deleting campaign 5 leaves campaign 6; clearInAppData and clearTable("events") each
        // empty the events.
        db.deleteInAppCampaigns(5)
        assertFalse(db.isInAppShown(5))
        assertTrue(db.isInAppShown(6))
        db.clearInAppData()
        assertFalse(db.isInAppShown(6))
        db.saveInAppEvent(7, "b", "{}", EventTable.TYPE_SHOWN)
        db.clearTable("events")
        assertEquals(emptyMap<String, String>(), db.getStatusMap(0))
    }

    @Test
    fun inAppRulesApplyByTheirAttributesAndASecondSaveReplaces() {
        fun rule(id: String, name: String, keys: List<String> = emptyList(), vararg pairs: Pair<String, String>) = InAppData().apply {
            campaignId = id; title = name; attributes.keys.addAll(keys)
            pairs.forEach { (k, v) -> attributes.pairs.add(InAppData.KeyValue().apply { key = k; value = v }) }
        }
        db.saveInAppRule(rule("1", "any"), 10)
        db.saveInAppRule(rule("2", "home", emptyList(), "page" to "home"), 10)
        db.saveInAppRule(rule("3", "keyed", listOf("user")), 10)
        // Campaign id 2 is saved again, so its title becomes "home again" and no second rule
        // appears.
        db.saveInAppRule(rule("2", "home again", emptyList(), "page" to "home"), 11)
        fun titles(vararg p: Pair<String, Any>) = db.getInAppRulesForPayload(hashMapOf(*p))!!.map { it.title }
        // Expected: "any" has no attributes and applies to every payload, a rule with pairs needs
        // equal values, and "keyed" needs the key user to be present.
        assertEquals(listOf("any", "home again"), titles("page" to "home"))
        assertEquals(listOf("any", "keyed"), titles("page" to "cart", "user" to 1))
        // A null id deletes nothing, so of the three rules only "any" disappears.
        db.deleteInAppRule(null)
        db.deleteInAppRule("1")
        assertEquals(listOf("home again"), titles("page" to "home"))
        db.saveInAppRules(arrayListOf(rule("4", "batch", emptyList(), "page" to "home"), rule("5", "cart", emptyList(), "page" to "cart")))
        // Batch rules are added to the stored ones, and rule 5 stays out because page is not cart.
        assertEquals(listOf("home again", "batch"), titles("page" to "home"))
        db.clearInAppRules()
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun geofencesAreFoundByContainmentNearestFirstAndByStoredIds() {
        val group = GeoFenceGroup("g")
        db.saveGeofenceGroup(group)
        // At 52° north, one degree of longitude spans about 68.5 km.
        db.saveGeofences(group, arrayListOf(GeoFence("big", 52.0, 13.0, 5000f), GeoFence("small", 52.0, 13.01, 500f), GeoFence("far", 48.0, 2.0, 1000f)))
        // Point 13.009 lies about 68 m from small's centre (radius 500) and about 617 m from big's
        // (radius 5000), so both contain it and small comes first as the nearest. Point 13.02 lies
        // about 685 m from small, which is outside, and about 1370 m from big, which is inside.
        assertEquals(listOf("small", "big"), db.getGeofencesNear(52.0, 13.009)!!.values.map { it.id })
        assertEquals(listOf("big"), db.getGeofencesNear(52.0, 13.02)!!.values.map { it.id })
        db.saveGeofences(GeoFenceGroup("g2"), arrayListOf(GeoFence("big", 52.0, 13.0, 100f)))
        // Saving "big" under g2 moved it to that group, and unknown ids are skipped.
        assertEquals(listOf("far" to "g", "big" to "g2"), db.getGeofencesByIds(listOf("big", "nope", "far"))!!.values.map { it.id to it.groupId })
        assertEquals(listOf("far", "small"), db.filterGeofenceIds(listOf("far", "nope", "small")))
        assertEquals(GeoFence("small", 52.0, 13.01, 500f) to group, db.getGeofence("small") to db.getGeofenceGroup("g"))
        db.deleteGeofence("small")
        db.deleteGeofenceGroup("g")
        assertEquals(null to null, db.getGeofence("small") to db.getGeofenceGroup("g"))
        // Deleting group g left its fence far in place.
        assertEquals(listOf("far"), db.filterGeofenceIds(listOf("far", "small")))
    }

    @Test
    fun preferencesWithoutANameShareTheDefaultFileAndStringsFallBack() {
        PreferenceManager.getInstance(context, null).setString("k", "v")
        assertEquals("v", PreferenceManager.getInstance(context, null).getString("k"))
        // A different file name means a separate file, so the key is absent there and getString
        // falls back to "" or to the given default.
        assertEquals("", PreferenceManager.getInstance(context, "other").getString("k"))
        assertEquals("d", PreferenceManager.getInstance(context, "other").getString("k", "d"))
    }
}
