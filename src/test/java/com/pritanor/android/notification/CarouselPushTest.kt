/*
 * Drives carousel pushes through TestSupport.receive and checks the resulting notification by
 * inflating its big content view and clicking its views. Images come from a local HttpServer
 * serving five PNGs whose widths identify the item shown. Every click re-inflates the latest
 * posted notification, so each check sees the view state after the library re-posted it. Tests
 * also read the notification_media directory and the events table to confirm downloads, cleanup
 * and click or dismiss records.
 */
package com.pritanor.android.notification

import android.app.Notification
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.pritanor.android.R
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.url
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CarouselPushTest {

    /**
     * Started fresh before each test and stopped after it, so every test downloads from its own
     * port.
     */
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        TestSupport.reset()
        // Maps /1.png to /5.png onto the carousel1 to carousel5 resources.
        server = TestSupport.serve((1..5).associate { "/$it.png" to TestSupport.resource("carousel$it.png") })
    }

    @After
    fun tearDown() = server.stop(0)

    /** Receives a carousel push of [count] items (item i: title Ti, message Mi, image carousel<i>.png of width 10 + i). */
    private fun push(type: String, count: Int, images: Boolean = true, vararg extra: Pair<String, Any>): Notification {
        // With images false, each item gets an empty imgUrl instead of a server address.
        val items = JSONArray((1..count).map {
            JSONObject().put("imgTitle", "T$it").put("imgMsg", "M$it").put("imgDeeplink", "app://item$it")
                .put("imgUrl", if (images) server.url("/$it.png") else "")
        })
        val payload = TestSupport.smtPayload("c-$type-$count", type, "carousel" to items, "deeplink" to "app://body", *extra)
        TestSupport.receive(TestSupport.smartechMessage(payload))
        // single() also asserts that the push produced exactly one notification.
        TestSupport.idle { TestSupport.notifications().isNotEmpty() }
        return TestSupport.notifications().single()
    }

    /**
     * Inflated anew from the currently posted notification each call, because clicks cause the
     * notification to be re-posted with new views.
     */
    private fun view(): View = TestSupport.notifications().single().bigContentView.apply(context, FrameLayout(context))

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Since image i is 10 + i pixels wide, the width tells which item's image is showing.
     */
    private fun View.imageWidth(id: Int) = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.width

    private fun click(id: Int) {
        view().findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    private fun pair() = view().run { text(R.id.carousel_image_title_left) + text(R.id.carousel_image_title_right) }

    /**
     * orEmpty covers a media directory that does not exist yet.
     */
    private fun media() = File(context.filesDir, "notification_media").list().orEmpty()

    private fun clicks() = TestSupport.rows("SELECT * FROM events WHERE campaign_name = 'notification_clicked'")

    @Test
    fun portraitShowsTwoItemsAndPagesByTwoWithWrapAround() {
        // Five items, two per page.
        push("carousel_portrait", 5)
        val v = view()
        assertEquals(listOf("T1", "M1", "T2", "M2"), listOf(R.id.carousel_image_title_left, R.id.carousel_image_message_left,
            R.id.carousel_image_title_right, R.id.carousel_image_message_right).map { v.text(it) })
        assertEquals(listOf(11, 12), listOf(v.imageWidth(R.id.carousel_image_left), v.imageWidth(R.id.carousel_image_right)))
        click(R.id.carousel_arrow_right)
        assertEquals("T3T4", pair())
        click(R.id.carousel_arrow_right)
        // Pages start at items 1, 3 and 5, and the third page wraps to pair item 5 with item 1.
        assertEquals("T5T1", pair())
        // Width 15 confirms item 5's image moved into the left slot.
        assertEquals(15, view().imageWidth(R.id.carousel_image_left))
        click(R.id.carousel_arrow_left)
        assertEquals("T3T4", pair())
        click(R.id.carousel_arrow_left)
        click(R.id.carousel_arrow_left)
        // Left from the first page wraps back by two, from item 1 to item 4, giving T4T5.
        assertEquals("T4T5", pair())
    }

    @Test
    fun portraitHidesArrowsForTwoItemsAndRightSlotForOne() {
        push("carousel_portrait", 2)
        // With only two items there is nothing to page through, so the arrows are gone.
        assertEquals(View.GONE, view().findViewById<View>(R.id.carousel_arrow_right).visibility)
        TestSupport.notificationManager.cancelAll()
        push("carousel_portrait", 1)
        // A single item leaves the right slot empty and hidden.
        assertEquals(View.GONE, view().findViewById<View>(R.id.carousel_layout_item_right).visibility)
    }

    @Test
    fun landscapeShowsOneItemAndStepsByOneWithWrapAround() {
        push("carousel_landscape", 3)
        assertEquals("T1", view().text(R.id.carousel_image_title))
        assertEquals("M1", view().text(R.id.carousel_image_message))
        assertEquals(11, view().imageWidth(R.id.carousel_image))
        val titles = listOf(R.id.carousel_arrow_right, R.id.carousel_arrow_right, R.id.carousel_arrow_right,
            R.id.carousel_arrow_left).map { click(it); view().text(R.id.carousel_image_title) }
        // Three items, stepping by one: right three times goes T2, T3, then wraps to T1, and left
        // from T1 wraps back to T3.
        assertEquals(listOf("T2", "T3", "T1", "T3"), titles)
    }

    @Test
    fun itemTapOpensItsDeepLinkRecordsTheClickAndClearsTheCarousel() {
        push("carousel_portrait", 3)
        // One downloaded file per item image.
        assertEquals(3, media().size)
        // Tapping the right slot on the first page selects item 2, so its deep link is both
        // launched and recorded.
        click(R.id.carousel_layout_item_right)
        assertEquals("app://item2", shadowOf(context).nextStartedActivity.dataString)
        assertEquals("app://item2", JSONObject(clicks().single()["payload"]!!).getString("deepLink"))
        assertTrue(TestSupport.notifications().isEmpty())
        assertEquals(0, media().size)

        // A body tap on a landscape carousel opens the payload's deeplink instead of an item's.
        push("carousel_landscape", 2).contentIntent.send()
        TestSupport.idle()
        assertEquals("app://body", shadowOf(context).nextStartedActivity.dataString)
        // The second click row comes from the body tap, added to the item tap's row.
        assertEquals(2, clicks().size)
        assertTrue(TestSupport.notifications().isEmpty())
    }

    @Test
    fun closeOfStickyCarouselDeletesMediaAndCancelsWithoutClick() {
        // spn "1" marks the carousel sticky, so the item tap below records a click but leaves the
        // notification and its media in place.
        push("carousel_portrait", 3, true, "spn" to "1")
        click(R.id.carousel_layout_item_left)
        assertEquals(1, TestSupport.notifications().size)
        assertEquals(3, media().size)
        assertEquals(View.VISIBLE, view().findViewById<View>(R.id.carousel_icon_close).visibility)
        click(R.id.carousel_icon_close)
        assertTrue(TestSupport.notifications().isEmpty())
        assertEquals(0, media().size)
        // Close adds no click row; the single row is the earlier item tap.
        assertEquals(1, clicks().size)
    }

    @Test
    fun swipeAwayRecordsDismissAndDeletesMedia() {
        val posted = push("carousel_landscape", 3)
        assertEquals(3, media().size)
        // Sending the delete intent stands in for the user swiping the notification away.
        posted.deleteIntent.send()
        TestSupport.idle()
        val dismissed = TestSupport.rows("SELECT * FROM events WHERE campaign_name = 'notification_dismissed'").single()
        assertEquals("c-carousel_landscape-3", JSONObject(dismissed["payload"]!!).getString("trid"))
        assertEquals(0, media().size)
    }

    @Test
    fun itemsWithoutImageUrlsAreShownWithoutImageViews() {
        push("carousel_portrait", 2, false)
        // Both image views are hidden when the URL is empty, yet the item texts still show.
        assertEquals(View.GONE, view().findViewById<View>(R.id.carousel_image_left).visibility)
        assertEquals(View.GONE, view().findViewById<View>(R.id.carousel_image_right).visibility)
        assertEquals("T2", view().text(R.id.carousel_image_title_right))
    }

    @Test
    fun emptyCarouselIsSentAsSimpleNotification() {
        for (type in listOf("carousel_portrait", "carousel_landscape")) {
            // Zero items fall back to a plain notification carrying the payload's own title and
            // body.
            val posted = push(type, 0)
            assertEquals("Title c-$type-0", TestSupport.title(posted))
            assertEquals("Body c-$type-0", TestSupport.text(posted))
            TestSupport.notificationManager.cancelAll()
        }
    }
}
