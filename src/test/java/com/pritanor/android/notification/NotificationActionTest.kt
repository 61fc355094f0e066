/*
 * Posts Smartech pushes through Firebase's entry, then fires their PendingIntents the way the
 * system would: the body tap, the swipe-away delete intent, each kind of action button, a
 * RemoteInput reply and the close icon of a sticky push. Each test checks the effect that follows.
 * That includes the event row recorded in the events table (13 for a click, 14 for a dismiss, 19
 * for a reply), the activity started with its deep link and extras, and the local broadcast sent.
 * It also covers the clipboard or alarm that was set, and whether the notification stays, goes or
 * is posted again. The TestSupport.Jobs shadow is installed, and snooze work is run explicitly
 * through TestSupport.runJobs.
 */
package com.pritanor.android.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.R
import com.pritanor.android.SMTBundleKeys
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.url
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestSupport.Jobs::class])
class NotificationActionTest {

    /**
     * Actions of the local broadcasts caught by the receiver registered in setUp, in arrival
     * order.
     */
    private val broadcasts = mutableListOf<String>()
    /**
     * Five buttons, one for each aTyp from 1 to 5; tests pick them by index, so the order here is
     * the order of notification.actions.
     */
    private val buttons = JSONArray()
        .put(JSONObject().put("aTyp", 1).put("actionName", "Open").put("actionDeeplink", "app://open"))
        .put(JSONObject().put("aTyp", 2).put("actionName", "Copy").put("actionDeeplink", "app://copy")
            .put("config", JSONObject().put("ctxt", "CODE42").put("oapp", 1)))
        .put(JSONObject().put("aTyp", 3).put("actionName", "Dismiss"))
        .put(JSONObject().put("aTyp", 4).put("actionName", "Later").put("config", JSONObject().put("intl", 300)))
        .put(JSONObject().put("aTyp", 5).put("actionName", "Reply").put("actionDeeplink", "app://reply")
            .put("config", JSONObject().put("resp", "Thanks!").put("oapp", 1)))

    @Before
    fun setUp() {
        TestSupport.reset()
        // Registered only for the clicked and dismissed actions, so broadcasts holds exactly the
        // SDK's click and dismiss signals.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!! }
        }
        LocalBroadcastManager.getInstance(TestSupport.context).registerReceiver(receiver,
            IntentFilter("com.smartech.EVENT_PN_CLICKED").apply { addAction("com.smartech.EVENT_PN_DISMISSED") })
    }

    /** Posts a push through Firebase's entry with a deep link, attribution, pnMeta and a custom payload. */
    private fun post(trid: String, type: String = "simple", vararg extra: Pair<String, Any>): Notification {
        // Fixed deeplink, pnMeta cid 5 and a medium attribute, plus the custom payload offer x1
        // sent as its own data key; the click test checks that each of these reappears in the
        // event or the started activity.
        val payload = TestSupport.smtPayload(trid, type, "deeplink" to "app://item/7", "pnMeta" to JSONObject().put("cid", 5),
            "attrParams" to JSONObject().put("__stm_medium", "push"), *extra)
        TestSupport.receive(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("smtSrc", "Smartech")
            .addData("smtPayload", payload.toString()).addData("smtCustomPayload", "{\"offer\":\"x1\"}").build())
        // Waits for posting, which image pushes finish off the main thread; single then fails if
        // more than one notification was posted.
        TestSupport.idle { TestSupport.notifications().isNotEmpty() }
        return TestSupport.notifications().single()
    }

    /**
     * Rows of one event type, with the payload column parsed as JSON.
     */
    private fun events(id: Int) = TestSupport.rows("SELECT * FROM events WHERE campaign_id = ?", "$id").map { JSONObject(it["payload"]!!) }

    private fun postImage(trid: String, vararg extra: Pair<String, Any>): Notification {
        val server = TestSupport.serve(mapOf("/img.png" to TestSupport.resource("image.png")))
        // Stopping the server once post returns is fine, because post has already waited for the
        // notification and so for the download.
        try { return post(trid, "image", "mediaUrl" to server.url("/img.png"), *extra) } finally { server.stop(0) }
    }

    /** Sends a PendingIntent as the system does, with the fill-in a RemoteInput reply adds. */
    private fun send(intent: PendingIntent, fillIn: Intent? = null) {
        // PendingIntent.send merges the optional fill-in into the stored intent; idling afterwards
        // lets the receiver and any activity start run before the assertions.
        intent.send(TestSupport.context, 0, fillIn)
        TestSupport.idle()
    }

    @Test
    fun bodyTapRecordsClickOpensDeepLinkAndCancels() {
        send(post("tap-1").contentIntent)

        // A body tap records one event 13 carrying the trid, pnMeta, deep link and attribution
        // params that post put in the payload.
        val click = events(13).single()
        assertEquals("tap-1", click.getString("trid"))
        assertEquals(5, JSONObject(click.getString("pnMeta")).getInt("cid"))
        assertEquals("app://item/7", click.getString("deepLink"))
        assertEquals("push", click.getJSONObject("attributes").getString("__stm_medium"))
        // The deep link arrives both as the intent data and as an extra, and the custom payload
        // arrives as a JSON string extra.
        val started = shadowOf(TestSupport.context).nextStartedActivity
        assertEquals("app://item/7", started.dataString)
        assertEquals("app://item/7", started.getStringExtra(SMTBundleKeys.SMT_BUNDLE_KEY_CLICK_DEEPLINK))
        assertEquals("x1", JSONObject(started.getStringExtra(SMTBundleKeys.SMT_BUNDLE_KEY_CLICK_CUSTOM_PAYLOAD)!!).getString("offer"))
        assertEquals(listOf("com.smartech.EVENT_PN_CLICKED"), broadcasts)
        // A push that is not sticky is cancelled after the tap.
        assertTrue(TestSupport.notifications().isEmpty())
    }

    @Test
    fun stickyImagePushTapIsRecordedAndStays() {
        // spn "1" makes the push sticky: the tap is still recorded and opens the link, but the
        // notification stays posted.
        send(postImage("img-1", "spn" to "1").contentIntent)

        assertEquals("img-1", events(13).single().getString("trid"))
        assertEquals("app://item/7", shadowOf(TestSupport.context).nextStartedActivity.dataString)
        assertEquals(1, TestSupport.notifications().size)
    }

    @Test
    fun swipeAwayRecordsDismissAndDeletesImage() {
        val posted = postImage("img-2")
        // Collects the downloaded image files before dismissing, because afterwards there would be
        // nothing left to find.
        val media = TestSupport.context.filesDir.walk().filter { it.isFile && it.name.startsWith("image_") }.toList()

        send(posted.deleteIntent)

        assertEquals("img-2", events(14).single().getString("trid"))
        assertEquals(listOf("com.smartech.EVENT_PN_DISMISSED"), broadcasts)
        // isNotEmpty keeps the check from passing when no file was ever downloaded.
        assertTrue(media.isNotEmpty() && media.none(File::exists))
    }

    @Test
    fun normalButtonRecordsItsDeepLinkAndCancels() {
        // Index 0 is the aTyp 1 button; its own deep link replaces the push's deeplink both in the
        // event and in the started activity.
        send(post("btn-1", "simple", "actionButton" to buttons).actions[0].actionIntent)

        assertEquals("app://open", events(13).single().getString("deepLink"))
        assertEquals("app://open", shadowOf(TestSupport.context).nextStartedActivity.dataString)
        assertTrue(TestSupport.notifications().isEmpty())
    }

    @Test
    fun copyButtonPutsTextOnClipboardAndOpensApp() {
        // The aTyp 2 button copies its ctxt and, with oapp 1, also opens its deep link.
        send(post("btn-2", "simple", "actionButton" to buttons).actions[1].actionIntent)

        val clipboard = TestSupport.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("CODE42", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("app://copy", events(13).single().getString("deepLink"))
        assertEquals("app://copy", shadowOf(TestSupport.context).nextStartedActivity.dataString)
    }

    @Test
    fun dismissButtonCancelsAndRecordsDismiss() {
        // The aTyp 3 button counts as a dismiss (14) and records no click.
        send(post("btn-3", "simple", "actionButton" to buttons).actions[2].actionIntent)

        assertTrue(TestSupport.notifications().isEmpty())
        assertEquals("btn-3", events(14).single().getString("trid"))
        assertTrue(events(13).isEmpty())
    }

    @Test
    fun snoozeButtonShowsThePushAgainWhenTheAlarmFires() {
        // The aTyp 4 button hands its work to a job, so runJobs is needed before the alarm exists.
        send(post("btn-4", "simple", "actionButton" to buttons).actions[3].actionIntent)
        TestSupport.runJobs()

        assertTrue(TestSupport.notifications().isEmpty())
        val alarms = shadowOf(TestSupport.context.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // intl 300 yields an alarm 300 000 ms after now; the 3000 ms tolerance covers the time
        // spent between the tap and this line.
        assertEquals(System.currentTimeMillis() + 300_000.0, alarm.triggerAtTime.toDouble(), 3000.0)
        assertEquals(0L, alarm.windowLengthMs)
        // Firing the stored alarm operation and running jobs again reposts the same push.
        send(alarm.operation!!)
        TestSupport.runJobs()
        assertEquals("Title btn-4", TestSupport.title(TestSupport.notifications().single()))
    }

    @Test
    fun replyButtonRecordsTextRepostsTitleAndOpensLinkWithReply() {
        val reply = post("btn-5", "simple", "actionButton" to buttons).actions[4]
        val fillIn = Intent()
        // Puts the typed text under key_text_reply through the button's own RemoteInputs, as the
        // system would.
        RemoteInput.addResultsToIntent(reply.remoteInputs, fillIn, Bundle().apply { putCharSequence("key_text_reply", "hi there") })
        send(reply.actionIntent, fillIn)

        val event = events(19).single().getJSONObject("payload")
        assertEquals("hi there", event.getString("pnReply"))
        assertEquals("btn-5", event.getString("trid"))
        // The push is reposted with the button's resp text as its title.
        assertEquals("Thanks!", TestSupport.title(TestSupport.notifications().single()))
        // The reply is appended to the button's deep link as a pnReply query parameter, with the
        // space percent-encoded.
        assertEquals("app://reply?pnReply=hi%20there", shadowOf(TestSupport.context).nextStartedActivity.dataString)
    }

    @Test
    fun closeIconOfStickyPushCancelsWithoutClick() {
        val posted = post("close-1", "simple", "spn" to "1")
        // Inflates the expanded layout so the close icon's click PendingIntent can be fired
        // directly.
        val view = posted.bigContentView.apply(TestSupport.context, FrameLayout(TestSupport.context))
        view.findViewById<View>(R.id.sm_icon_close).performClick()
        TestSupport.idle()

        assertTrue(TestSupport.notifications().isEmpty())
        // Closing cancels the sticky push without recording a click.
        assertTrue(events(13).isEmpty())
    }

    @Test
    fun tapWithoutParcelDoesNothing() {
        post("np-1")
        // A broadcast with the tap extras but no notification parcel must be ignored: no event, no
        // activity, and the notification untouched.
        TestSupport.context.sendBroadcast(Intent(TestSupport.context, SMTPNActionReceiver::class.java)
            .putExtra("type", "simple").putExtra("simple_other_region_clicked", "simple_other_region_clicked"))
        TestSupport.idle()

        assertTrue(events(13).isEmpty())
        assertNull(shadowOf(TestSupport.context).nextStartedActivity)
        assertEquals(1, TestSupport.notifications().size)
    }
}
