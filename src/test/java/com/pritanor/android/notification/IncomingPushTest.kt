/*
 * Drives incoming Firebase messages through TestSupport.receive and checks what the SDK does with
 * each one. It checks which notifications the Robolectric notification manager ends up holding,
 * and which rows land in the pushNotification and events tables. It also checks when the SDK hands
 * the message to a listener or to the app's own messaging service instead of posting it. Every
 * test starts from TestSupport.reset, so notifications, rows and preferences from one test never
 * reach the next. Image pushes download off the main thread, so those checks wait with
 * TestSupport.idle before reading notifications.
 */
package com.pritanor.android.notification

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.R
import com.pritanor.android.SMTFirebaseMessagingService
import com.pritanor.android.Smartech
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.notifications
import com.pritanor.android.TestSupport.receive
import com.pritanor.android.TestSupport.rows
import com.pritanor.android.TestSupport.smartechMessage
import com.pritanor.android.TestSupport.smtPayload
import com.pritanor.android.TestSupport.url
import com.pritanor.android.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class IncomingPushTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun simplePushesArePostedStoredAndTrackedOnce() {
        // Two buttons: one with a deep link, and one with aTyp 0 and no link; both still appear as
        // actions below, in the order given.
        val buttons = JSONArray().put(JSONObject().put("actionName", "Open").put("actionDeeplink", "app://open"))
            .put(JSONObject().put("actionName", "Later").put("aTyp", 0))
        // trid-1 arrives again on the third receive; that duplicate must neither post a second
        // notification nor add rows, which the per-trid counts of one below prove.
        receive(smartechMessage(smtPayload("trid-1", "simple", "subtitle" to "Sub 1", "actionButton" to buttons)))
        receive(smartechMessage(smtPayload("trid-2")))
        receive(smartechMessage(smtPayload("trid-1")))

        // Sorted by title so index 0 is always trid-1, whatever order the manager returns.
        val posted = TestSupport.notificationManager.activeNotifications.sortedBy { TestSupport.title(it.notification) }
        assertEquals(2, posted.size)
        // Two trids without a collapse key must get different ids, since posting under the same id
        // would replace the first notification.
        assertTrue(posted[0].id != posted[1].id)
        assertEquals(listOf("Title trid-1", "Title trid-2"), posted.map { TestSupport.title(it.notification) })
        assertEquals(listOf("Body trid-1", "Body trid-2"), posted.map { TestSupport.text(it.notification) })
        // The subtitle field is shown as the notification's sub text.
        assertEquals("Sub 1", posted[0].notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertEquals(listOf("Open", "Later"), posted[0].notification.actions.map { it.title.toString() })
        for (trid in listOf("trid-1", "trid-2")) {
            // One stored push and one campaign 12 event per trid; the LIKE pattern finds the trid
            // inside the event's JSON payload column.
            assertEquals(1, rows("SELECT * FROM pushNotification WHERE tr_id = ?", trid).size)
            assertEquals(1, rows("SELECT * FROM events WHERE campaign_id = 12 AND payload LIKE ?", "%\"trid\":\"$trid\"%").size)
        }
    }

    /**
     * Inflates the expanded RemoteViews into a throwaway FrameLayout so the image slot can be
     * inspected; a null drawable means no image was set.
     */
    private fun imageView(n: Notification): ImageView =
        n.bigContentView.apply(context, FrameLayout(context)).findViewById(R.id.img_image)

    @Test
    fun imagePushShowsTheDownloadedImageOrFallsBackToText() {
        // A local HTTP server serves the bundled image; it is stopped in finally so a failed
        // assertion does not leave it running.
        val server = TestSupport.serve(mapOf("/image.png" to TestSupport.resource("image.png")))
        try {
            receive(smartechMessage(smtPayload("img-1", NotificationType.BIG_IMAGE.type, "mediaUrl" to server.url("/image.png"))))
            // Waits until the notification is posted, since the download finishes asynchronously,
            // before reading its view.
            TestSupport.idle { notifications().size == 1 }
            assertNotNull(imageView(notifications()[0]).drawable)
        } finally {
            server.stop(0)
        }
        // Nothing listens on port 1 of loopback, so the download fails and the push must still be
        // shown as text with an empty image slot.
        receive(smartechMessage(smtPayload("img-2", NotificationType.BIG_IMAGE.type, "mediaUrl" to "http://127.0.0.1:1/none.png")))
        TestSupport.idle { notifications().size == 2 }
        // Two notifications now exist, so the fallback one is picked by its title.
        val textOnly = notifications().first { TestSupport.title(it) == "Title img-2" }
        assertEquals("Body img-2", TestSupport.text(textOnly))
        assertNull(imageView(textOnly).drawable)
    }

    @Test
    fun dataFormatPushIsShown() {
        val data = JSONObject().put("trid", "data-1").put("title", "Data title").put("message", "Data text").put("type", "simple")
        // The Smartech fields come as a JSON string under data rather than under smtPayload;
        // smtSrc still marks the message as Smartech's.
        receive(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("smtSrc", "Smartech").addData("data", data.toString()).build())

        assertEquals(1, notifications().size)
        assertEquals("Data title", TestSupport.title(notifications()[0]))
        assertEquals("Data text", TestSupport.text(notifications()[0]))
        assertEquals(1, rows("SELECT * FROM pushNotification WHERE tr_id = ?", "data-1").size)
    }

    @Test
    fun pushWithALinkAmongItsDataIsShownAndStoredAsJson() {
        // landing sits beside smtPayload as its own data key; the stored payload checked below
        // shows it is merged into the JSON saved for the push.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com").addData("smtSrc", "Smartech")
            .addData("smtPayload", smtPayload("link-1").toString()).addData("landing", "https://example.com/offers").build()
        receive(message)

        assertEquals(listOf("Title link-1"), notifications().map { TestSupport.title(it) })
        val stored = JSONObject(rows("SELECT * FROM pushNotification WHERE tr_id = ?", "link-1").single()["payload"]!!)
        assertEquals("https://example.com/offers", stored.getString("landing"))
    }

    @Test
    fun listenerGetsSmartechPushInsteadOfNotification() {
        val received = ArrayList<Pair<String, Int>>()
        // With a listener set, the push goes to it instead of being posted; source 1 is what
        // arrives for a Firebase push, and the payload string carries the trid.
        Smartech.getInstance(WeakReference(context)).smtNotificationListener =
            SMTNotificationListener { payload, source -> received.add(payload to source) }
        receive(smartechMessage(smtPayload("listen-1")))

        assertEquals(0, notifications().size)
        assertEquals(1, received.size)
        assertEquals(1, received[0].second)
        assertTrue(received[0].first.contains("listen-1"))
    }

    /**
     * Stands in for the app's own Firebase service; each callback appends a tag to calls so the
     * test can check order and arguments.
     */
    class AppMessagingService : SMTFirebaseMessagingService() {
        override fun onNewToken(context: Context, newToken: String?) {}
        override fun onMessageReceived(context: Context, message: RemoteMessage?) { calls.add("message:" + message?.data?.get("key")) }
        override fun onDeletedMessages(context: Context) { calls.add("deleted") }
        override fun onMessageSent(context: Context, messageId: String?) { calls.add("sent:$messageId") }
        override fun onSendError(context: Context, messageId: String?, exception: Exception?) { calls.add("error:$messageId") }

        /**
         * calls lives in the companion because the test never holds the instance that gets the
         * callbacks; it is shared across tests and cleared by the test that reads it.
         */
        companion object { val calls = ArrayList<String>() }
    }

    @Test
    fun otherMessagesGoToTheAppsOwnService() {
        AppMessagingService.calls.clear()
        val component = ComponentName(context.packageName, AppMessagingService::class.java.name)
        // Registering the class with the MESSAGING_EVENT filter is how SMTFbMessagingService finds
        // the app's service; without it the messages below have nowhere to go.
        shadowOf(context.packageManager).addServiceIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForService(component, IntentFilter("com.google.firebase.MESSAGING_EVENT"))

        // No smtSrc, so the message is not Smartech's: it must reach the app service as
        // message:value and post nothing.
        receive(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("key", "value").build())
        val service = Robolectric.setupService(SMTFbMessagingService::class.java)
        service.onDeletedMessages()
        service.onMessageSent("m-1")
        service.onSendError("m-2", RuntimeException("failed"))

        assertEquals(0, notifications().size)
        assertEquals(listOf("message:value", "deleted", "sent:m-1", "error:m-2"), AppMessagingService.calls)
    }

    @Test
    fun optedOutOrInactiveSdkPostsNothing() {
        // Each flag alone blocks posting: first push opt-out, then an inactive SDK with opt-in
        // restored.
        val preferences = PreferenceManager.getInstance(context, null)
        preferences.setBoolean("opt_in_out_pn", false)
        receive(smartechMessage(smtPayload("refused-1")))
        preferences.setBoolean("opt_in_out_pn", true)
        preferences.setBoolean("is_sdk_active", false)
        receive(smartechMessage(smtPayload("refused-2")))

        assertEquals(0, notifications().size)
    }
}
