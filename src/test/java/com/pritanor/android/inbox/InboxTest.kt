package com.pritanor.android.inbox

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.R
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.url
import com.pritanor.android.inbox.activity.InboxActivity
import com.pritanor.android.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxTest {

    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        TestSupport.reset()
        val rows = listOf("old" to "2024-01-01T10:00:00", "new" to "2024-01-02T10:00:00").map { (trid, date) ->
            JSONObject().put("smtSrc", "Smartech").put("smtPayload", TestSupport.smtPayload(trid,
                "simple", "status" to "sent", "publishedDate" to date, "deeplink" to "https://shop.example/$trid"))
        }
        server = TestSupport.serve(mapOf("/app/v1/inbox" to JSONObject().put("inbox", JSONArray(rows)).toString().toByteArray()))
        PreferenceManager.getInstance(TestSupport.context, null).setString("SMT_BASE_URL", server.url("/"))
    }

    @After
    fun tearDown() = server.stop(0)

    /** Opens the inbox and waits until its list shows the served rows. */
    private fun openInbox(): Pair<InboxActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.notifications_list)
        TestSupport.idle { list.childCount == 2 }
        return activity to list
    }

    private fun title(list: RecyclerView, i: Int) = list.getChildAt(i).findViewById<TextView>(R.id.tv_simple_title).text.toString()

    @Test
    fun openingTheInboxShowsTheServedRowsNewestFirst() {
        val (activity, list) = openInbox()

        assertEquals(listOf("Title new", "Title old"), (0 until list.childCount).map { title(list, it) })
        assertEquals("All notifications (2)", activity.findViewById<TextView>(R.id.all_notiications).text.toString())
        assertEquals(2, TestSupport.rows("SELECT * FROM appInbox").size)
    }

    @Test
    fun rowClickOpensItsDeepLinkAndRecordsTheClick() {
        val (_, list) = openInbox()

        list.getChildAt(0).performClick()

        val started = shadowOf(TestSupport.context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://shop.example/new", started.dataString)
        assertEquals("clicked", TestSupport.rows("SELECT status FROM appInbox WHERE tr_id = ?", "new")[0]["status"])
        val click = TestSupport.rows("SELECT payload FROM events WHERE payload LIKE ?", "%\"status\":3%")
        assertEquals("new", JSONObject(click.single()["payload"]!!).getString("trid"))
    }

    @Test
    fun swipingARowDismissesIt() {
        val (activity, list) = openInbox()
        val touchHelper = list.getItemDecorationAt(1) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touchHelper)

        (callback as ItemTouchHelper.Callback).onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        TestSupport.idle { list.childCount == 1 }

        assertEquals("Title old", title(list, 0))
        assertEquals("All notifications (1)", activity.findViewById<TextView>(R.id.all_notiications).text.toString())
        assertEquals("dismissed", TestSupport.rows("SELECT status FROM appInbox WHERE tr_id = ?", "new")[0]["status"])
    }
}
