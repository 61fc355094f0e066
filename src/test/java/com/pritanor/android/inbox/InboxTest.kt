/*
 * End-to-end tests of InboxActivity against a BackendStub. Opening the screen loads and stores the
 * inbox, and viewing, clicking, swiping, refreshing and push notifications each change the shown
 * rows, the stored appInbox status and the recorded events. Messages are fed to the backend for
 * identity user-7, the activity is built, and the test idles until the list lays out the expected
 * number of rows. Results are read from the screen, from the appInbox and events tables through
 * TestSupport.rows, and from the intents and dialogs Robolectric recorded. Going offline, by
 * clearing the active network, shows what the screen does without a fetch.
 */
package com.pritanor.android.inbox

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.pritanor.android.R
import com.pritanor.android.SMTBundleKeys
import com.pritanor.android.TestSupport
import com.pritanor.android.inbox.activity.InboxActivity
import com.pritanor.android.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InboxTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own backend, stopped in
     * tearDown.
     */
    private val backend = BackendStub(0, File("src/test/resources/media"))

    @Before
    fun setUp() {
        TestSupport.reset()
        PreferenceManager.getInstance(TestSupport.context, null).setString("SMT_BASE_URL", backend.baseUrl())
        PreferenceManager.getInstance(TestSupport.context, null).setString("smt_user_identity", "user-7")
    }

    @After
    fun tearDown() = backend.stop()

    /** Feeds the identity's backend inbox one message published on 2024-01-[day]. */
    private fun feed(trid: String, day: Int, type: String = "simple", vararg extra: Pair<String, Any>) =
        backend.addInboxMessage("user-7", TestSupport.smartechPush(TestSupport.smtPayload(trid, type,
            "status" to "sent", "publishedDate" to "2024-01-0${day}T10:00:00", "deeplink" to "https://shop.example/$trid", *extra)).toString())

    /** Opens the inbox as the app does and waits until its list shows [rows] rows. */
    private fun open(rows: Int): Pair<Activity, RecyclerView> {
        // setup() takes the activity through create, start and resume, which starts the inbox
        // load.
        val activity = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.notifications_list)
        TestSupport.idle { list.childCount == rows }
        return activity to list
    }

    /** Feeds rows a (older) and b to the backend and opens the inbox on them. */
    private fun openTwo() = run { feed("a", 1); feed("b", 2); open(2) }

    private fun header(activity: Activity) = activity.findViewById<TextView>(R.id.all_notiications).text.toString()

    /**
     * Describes each row as its view class and title, taking the title from whichever of the three
     * title views the row has; firstNotNullOf throws if it has none.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
        val title = listOf(R.id.tv_simple_title, R.id.tv_image_title, R.id.tv_landscape_carousel_title)
            .firstNotNullOf { row.findViewById<TextView>(it) }.text
        "${row.javaClass.simpleName}:$title"
    }

    /**
     * The stored status of the one appInbox row with this trid; single() fails if there is none or
     * more than one.
     */
    private fun status(trid: String) = TestSupport.rows("SELECT status FROM appInbox WHERE tr_id = ?", trid).single()["status"]

    /**
     * Payloads of events with this id; the tests use 21 for each fetched message, 22 for viewed
     * rows, 23 for clicks and 24 for dismissals.
     */
    private fun events(id: Int) = TestSupport.rows("SELECT payload FROM events WHERE campaign_id = ?", "$id").map { JSONObject(it["payload"]!!) }

    /** Whether the row's background is the given drawable resource, as updateBackground sets it. */
    private fun looks(row: View, drawable: Int) = row.background.constantState == ContextCompat.getDrawable(row.context, drawable)!!.constantState

    private fun goOffline() = shadowOf(TestSupport.context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    @Config(qualifiers = "h2000dp")
    fun firstOpeningLoadsTheBackendInboxNewestFirst() {
        val media = backend.baseUrl() + "media/"
        feed("s", 1)
        feed("i", 3, "image", "mediaUrl" to media + "image.png")
        feed("c", 2, "carousel_landscape", "carousel" to JSONArray((1..2).map {
            JSONObject().put("imgTitle", "Item $it").put("imgUrl", "${media}carousel$it.png").put("imgDeeplink", "https://shop.example/$it") }))

        val (activity, list) = open(3)
        // The latest dialog is the loading dialog the screen showed while fetching.
        val dialog = ShadowDialog.getLatestDialog()

        assertEquals("Loading…", dialog.findViewById<TextView>(R.id.tvProgressMsg).text.toString())
        // It was dismissed once the rows arrived.
        assertFalse(dialog.isShowing)
        // Newest first by publishedDate (i on day 3, c on day 2, s on day 1), each shown in the
        // view for its type.
        assertEquals(listOf("ImageMessageView:Title i", "InboxCarouselView:Title c", "SimpleMessageView:Title s"), rows(list))
        assertEquals("All notifications (3)", header(activity))
        assertEquals(setOf("s", "i", "c"), TestSupport.rows("SELECT tr_id FROM appInbox").map { it["tr_id"] }.toSet())
        assertEquals(setOf("s", "i", "c"), events(21).map { it.getString("trid") }.toSet())
        // Unread rows have the grey background.
        assertTrue((0..2).all { looks(list.getChildAt(it), R.drawable.grey_rounded_color) })
    }

    @Test
    fun emptyBackendInboxShowsTheNoNotificationText() {
        val (activity, _) = open(0)
        TestSupport.idle { activity.findViewById<View>(R.id.no_notification_text).visibility == View.VISIBLE }

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_notification_text).visibility)
        // With no messages, the list layout is hidden and the empty text is shown instead.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.inbox_notifcation_layout).visibility)
    }

    @Test
    fun backClosesTheScreenAndOfflineReopeningShowsStoredRowsWithoutRequest() {
        val (first, _) = openTwo()
        first.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(first.isFinishing)
        // Kept so the test can later show that reopening creates no new loading dialog.
        val dialog = ShadowDialog.getLatestDialog()
        goOffline()
        // Fed after going offline, so the reopened screen must not show it.
        feed("new", 3)

        val (activity, list) = open(2)
        // Gives a second inbox request 300 ms to happen; none may.
        TestSupport.idle(300) { backend.requests("/app/v1/inbox") > 1 }

        assertEquals(listOf("SimpleMessageView:Title b", "SimpleMessageView:Title a"), rows(list))
        assertEquals("All notifications (2)", header(activity))
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(1, backend.requests("/app/v1/inbox"))
    }

    @Test
    fun rowsFullyVisibleAfterLayoutAreMarkedViewed() {
        openTwo()
        // Both rows fit on screen, so both get a viewed event.
        TestSupport.idle { events(22).size == 2 }

        assertEquals(setOf("a", "b"), events(22).map { it.getString("trid") }.toSet())
        assertEquals(listOf("viewed", "viewed"), listOf("a", "b").map(::status))
    }

    @Test
    fun swipingARowDismissesItForGood() {
        val (activity, list) = openTwo()

        // Row 0 is b, the newer message.
        swipeLeft(list, list.getChildAt(0))
        TestSupport.idle { list.childCount == 1 }

        assertEquals(listOf("SimpleMessageView:Title a"), rows(list))
        assertEquals("All notifications (1)", header(activity))
        assertEquals(listOf("b"), events(24).map { it.getString("trid") })
        assertEquals("dismissed", status("b"))
        goOffline()
        // Reopened offline, the stored rows still lack b, so the dismissal was saved locally.
        assertEquals(listOf("SimpleMessageView:Title a"), rows(open(1).second))
    }

    /** Drags the row leftwards across the list with the finger, as a user swipes it away. */
    private fun swipeLeft(list: RecyclerView, row: View) {
        // Every touch is at the row's mid-height and shares one down time.
        val (down, y) = SystemClock.uptimeMillis() to row.top + row.height / 2f
        // Eleven x positions from 90% of the width down to 10%, 8% apart: 0.9 - 10 * 0.08 = 0.1.
        val xs = (0..10).map { list.width * (0.9f - it * 0.08f) }
        xs.forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20L, action, x, y, 0))
        }
        // Two seconds of main-looper time let the swipe and removal animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun tappingARowRecordsTheClickAndOpensItsDeepLink() {
        // Row 1 is a, the older message, still unread and grey.
        val row = openTwo().second.getChildAt(1)
        assertTrue(looks(row, R.drawable.grey_rounded_color))

        row.performClick()

        val started = shadowOf(TestSupport.context).nextStartedActivity
        // The row opens its deep link as an ACTION_VIEW intent and also passes it in the click
        // deep-link extra.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://shop.example/a", "https://shop.example/a"),
            listOf(started.action, started.dataString, started.getStringExtra(SMTBundleKeys.SMT_BUNDLE_KEY_CLICK_DEEPLINK)))
        assertEquals("clicked", status("a"))
        assertEquals("https://shop.example/a", events(23).single().getString("deepLink"))
        // A clicked row turns white, like a read row.
        assertTrue(looks(row, R.drawable.white_rounded_corner))
    }

    @Test
    fun refreshAndPushBroadcastsUpdateTheShownRows() {
        PreferenceManager.getInstance(TestSupport.context, null).setInt("is_auto_fetch_location_inbox", 1)
        val (activity, list) = openTwo()
        feed("c", 3)
        // The second fetch picks up c, the newest message, and puts it first.
        InboxManager.getInstance(WeakReference(TestSupport.context)).fetchInbox(null, 2)
        TestSupport.idle { list.childCount == 3 }
        assertEquals("SimpleMessageView:Title c", rows(list)[0])
        assertEquals("All notifications (3)", header(activity))

        // Row 2 is a, still unread.
        assertTrue(looks(list.getChildAt(2), R.drawable.grey_rounded_color))
        // Opening a's push notification marks its row as read.
        push("a").contentIntent.send()
        TestSupport.idle()
        assertTrue(looks(list.getChildAt(2), R.drawable.white_rounded_corner))

        // Dismissing b's push notification removes its row from the list.
        push("b").deleteIntent.send()
        TestSupport.idle { list.childCount == 2 }
        assertEquals(listOf("SimpleMessageView:Title c", "SimpleMessageView:Title a"), rows(list))
        assertEquals("All notifications (2)", header(activity))
    }

    private fun push(trid: String) = TestSupport.run {
        // Delivers a push for trid and waits for it to be posted; cancelling all notifications
        // afterwards makes the next call wait for its own.
        receive(smartechMessage(smtPayload(trid)))
        idle { notifications().isNotEmpty() }
        notifications().last().also { notificationManager.cancelAll() }
    }

    @Test
    fun aRecreatedInboxScreenHoldsOneInboxFragment() {
        feed("a", 1)
        val screen = Robolectric.buildActivity(InboxActivity::class.java).setup()
        TestSupport.idle { screen.get().findViewById<RecyclerView>(R.id.notifications_list).childCount == 1 }

        // Recreating the screen must restore the existing fragment rather than add a second one.
        screen.recreate()

        assertEquals(1, screen.get().supportFragmentManager.fragments.size)
    }
}
