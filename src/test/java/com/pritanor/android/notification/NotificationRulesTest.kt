/*
 * Checks the rules under posting, mostly by calling the helpers directly instead of going through
 * Firebase. It covers how NotificationParser turns both payload formats into SMTNotificationData,
 * and how collapse keys and the id counter pick notification ids. It covers how dates, HTML text,
 * trids and custom payloads are converted, and that SMTNotificationData survives being parcelled
 * inside an Intent. It also checks that delivery and open tracking record each trid once and
 * enqueue the push amp work. The collapse key test goes through TestSupport.receive so it sees
 * what the notification manager finally holds.
 */
package com.pritanor.android.notification

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.receive
import com.pritanor.android.TestSupport.smartechMessage
import com.pritanor.android.TestSupport.smtPayload
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.CustomPayloadMapper
import com.pritanor.android.utility.NotificationUtils
import com.pritanor.android.utility.TridUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Parses with source 1 unless another is given; the parser returns null for payloads it
     * rejects.
     */
    private fun parse(payload: JSONObject, source: Int = 1) = NotificationParser().parseNotification(payload.toString(), source)

    @Test
    fun parserReadsBothFormatsMatchesTypesAndStickyOnlyForOne() {
        // Type GIF is lowercased, mediaUrl is copied, spn 1 as a number turns sticky on, and a
        // missing pnMeta reads as {}.
        val smt = parse(TestSupport.smartechPush(smtPayload("s1", "GIF", "mediaUrl" to "u", "spn" to 1)).put("smtCustomPayload", JSONObject().put("k", "v")))!!
        assertEquals(listOf("s1", "Body s1", "u", "gif", "{}"), listOf(smt.mTrid, smt.mMessage, smt.mMediaUrl, smt.mNotificationType, smt.mPNMeta))
        assertTrue(smt.mStickyEnabled)
        // The custom payload object becomes a Kotlin map.
        assertEquals(mapOf("k" to "v"), smt.mCustomPayload)
        // A source other than Smartech and text that is not JSON both give null rather than an
        // exception.
        assertNull(parse(JSONObject().put("smtSrc", "other").put("smtPayload", smtPayload("s2"))))
        assertNull(NotificationParser().parseNotification("not json", 1))
        // An unknown type and an empty one fall back to simple, and spn values other than 1, here
        // true and 2, leave sticky off.
        for ((type, spn) in listOf("video" to "true", "" to "2")) {
            val other = parse(TestSupport.smartechPush(smtPayload("s3", type, "spn" to spn)))!!
            assertEquals("simple", other.mNotificationType)
            assertFalse(other.mStickyEnabled)
        }
        val fields = JSONObject().put("trid", "d1").put("message", "m").put("image", "i").put("type", "Carousel_Landscape").put("spn", "1")
        // The same fields are read when nested under data with source 1 or flat at the top level
        // with source 3; image fills mMediaUrl and the type is lowercased.
        for ((payload, source) in listOf(JSONObject().put("data", fields) to 1, JSONObject(fields.toString()) to 3)) {
            val data = parse(payload.put("smtSrc", "Smartech"), source)!!
            assertEquals(listOf("d1", "m", "i", "carousel_landscape"), listOf(data.mTrid, data.mMessage, data.mMediaUrl, data.mNotificationType))
            assertTrue(data.mStickyEnabled)
        }
    }

    @Test
    fun actionButtonsAndCarouselItemsKeepTheirConfigAndPositions() {
        fun button(name: String, type: Int, config: JSONObject? = null) =
            JSONObject().put("actionName", name).put("actionDeeplink", "app://$name").put("aTyp", type).putOpt("config", config)
        // The string skip is not a button object and is dropped; the other buttons keep their
        // order.
        val buttons = JSONArray().put(button("copy", 2, JSONObject().put("ctxt", "CODE").put("oapp", 1))).put("skip")
            .put(button("snooze", 4, JSONObject().put("intl", 300))).put(button("reply", 5, JSONObject().put("resp", "Thanks")))
            .put(button("open", 1))
        // Carousel ids are 1-based positions in the raw array, so dropping the string x leaves ids
        // 1 and 3, not 1 and 2.
        val carousel = JSONArray().put(JSONObject().put("imgTitle", "a").put("imgUrl", "ua")).put("x").put(JSONObject().put("imgTitle", "c"))
        val data = parse(TestSupport.smartechPush(smtPayload("b1", "carousel_portrait", "actionButton" to buttons, "carousel" to carousel)))!!
        assertEquals(listOf("copy 2 app://copy", "snooze 4 app://snooze", "reply 5 app://reply", "open 1 app://open"),
            data.mActionButtonList!!.map { "${it.actionName} ${it.actionType} ${it.actionDeeplink}" })
        // Destructuring takes the first three parsed buttons, which are copy, snooze and reply
        // once skip is gone.
        val (copy, snooze, reply) = data.mActionButtonList!!
        // reply has no oapp in its config, so its openApp reads 0.
        assertEquals(listOf("CODE", 1, 300, "Thanks", 0), listOf(copy.copyTxt, copy.openApp, snooze.snoozeInterval, reply.replyResponse, reply.openApp))
        assertEquals(listOf(1 to "a", 3 to "c"), data.mCarouselList!!.map { it.id to it.imgTitle })
        assertEquals("ua", data.mCarouselList!![0].imgUrl)
        // An empty carousel array gives an empty list, while a missing key leaves both lists null.
        assertTrue(parse(TestSupport.smartechPush(smtPayload("b2", "carousel_portrait", "carousel" to JSONArray())))!!.mCarouselList!!.isEmpty())
        val plain = parse(TestSupport.smartechPush(smtPayload("b3")))!!
        assertNull(plain.mCarouselList)
        assertNull(plain.mActionButtonList)
    }

    @Test
    fun pushesWithOneCollapseKeyShareTheirNotificationAndIdsAreNeverZero() {
        // c1 and c2 share the collapse key sale, so c2 replaces c1 in one notification; news gets
        // its own.
        receive(smartechMessage(smtPayload("c1", "simple", "collapseKey" to "sale", "publishedDate" to "2024-01-01T10:00:00")))
        receive(smartechMessage(smtPayload("c2", "simple", "collapseKey" to "sale", "publishedDate" to "2024-01-02T10:00:00")))
        receive(smartechMessage(smtPayload("c3", "simple", "collapseKey" to "news", "publishedDate" to "2024-01-02T10:00:00")))
        val posted = TestSupport.notificationManager.activeNotifications.sortedBy { TestSupport.title(it.notification) }
        assertEquals(listOf("Title c2", "Title c3"), posted.map { TestSupport.title(it.notification) })
        // The id follows from the collapse key, so asking again for sale returns the id already in
        // use.
        assertEquals(posted[0].id, NotificationUtils.generateNotificationId(TestSupport.context, "sale"))
        // An unused key gets an id that is neither 0 nor one already posted.
        assertTrue(NotificationUtils.generateNotificationId(TestSupport.context, "none") !in listOf(0, posted[0].id, posted[1].id))

        // Reaches the private counter behind generateNotificationId by reflection to test how it
        // wraps.
        val counter = NotificationUtils::class.java.getDeclaredField("lastNotificationId").apply { isAccessible = true }.get(null) as AtomicInteger
        counter.set(Int.MAX_VALUE - 1)
        // From Int.MAX_VALUE - 1 the next ids are Int.MAX_VALUE and then 1, so after the maximum
        // the counter skips zero and negatives.
        assertEquals(listOf(Int.MAX_VALUE, 1), List(2) { NotificationUtils.generateNotificationId() })
    }

    @Test
    fun oneDisplayerShowsEachPayloadItIsHanded() {
        // One displayer instance is reused, so whatever the first payload leaves behind must not
        // stop the second from showing.
        val displayer = NotificationDisplayer(NotificationFactory())
        for (trid in listOf("d1", "d2")) displayer.handleNotification(TestSupport.context, TestSupport.smartechPush(smtPayload(trid)).toString(), 1)
        assertEquals(setOf("Title d1", "Title d2"), TestSupport.notifications().map { TestSupport.title(it) }.toSet())
    }

    @Test
    fun datesTextTridsAndCustomPayloadFollowTheirRules() {
        val zone = TimeZone.getDefault()
        // The timestamp carries no zone, so it is read in the default zone; pinning the zone fixes
        // the expected millis, and finally restores it for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            assertEquals(1704164645000L, NotificationUtils.parseTimestampToMillis("2024-01-02T03:04:05"))
        } finally {
            TimeZone.setDefault(zone)
        }
        // Empty, null and unparseable input all give 0 rather than throwing.
        for (bad in listOf("", null, "yesterday")) assertEquals(0L, NotificationUtils.parseTimestampToMillis(bad))
        // HTML is rendered: the bold tag becomes a StyleSpan over Hi and the entity is decoded;
        // null gives empty text.
        val text = NotificationUtils.formatText("<b>Hi</b> &amp; you") as Spanned
        assertEquals("Hi & you", text.toString())
        assertEquals(1, text.getSpans(0, 2, StyleSpan::class.java).size)
        assertEquals("", NotificationUtils.formatText(null).toString())

        // A trailing AR or IR is stripped to give the base trid, while a lone A is kept.
        assertEquals(listOf("123", "123", "123A"), listOf("123AR", "123IR", "123A").map { TridUtils.Parser.getBaseTrid(it) })
        // parseTrid pairs whether the trid ends in IR with its base: 9IR gives true and 9, and AR
        // alone gives an empty base.
        assertEquals(listOf(true to "9", false to "9", false to ""), listOf("9IR", "9", "AR").map { TridUtils.Parser.parseTrid(it) })

        // Objects become maps and arrays become lists, recursively; the key holding JSON null is
        // left out of the map.
        val map = CustomPayloadMapper.map(JSONObject("""{"s":"v","n":2,"o":{"b":true},"a":[1,{"c":"d"}],"z":null}"""))
        assertEquals(mapOf("s" to "v", "n" to 2, "o" to mapOf("b" to true), "a" to listOf(1, mapOf("c" to "d"))), map)
    }

    /** Every field, nested items included, as name to value. */
    private fun fields(obj: Any): Map<String, Any?> = obj.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        .associate { f -> f.name to f.apply { isAccessible = true }.get(obj).let { v -> if (v is List<*>) v.map { fields(it!!) } else v } }

    @Test
    fun notificationDataSurvivesTheIntentParcelThatPendingIntentsCarry() {
        val buttons = JSONArray().put(JSONObject().put("actionName", "copy").put("aTyp", 2).put("config", JSONObject().put("ctxt", "x").put("oapp", 1)))
        val carousel = JSONArray().put(JSONObject().put("imgTitle", "a").put("imgMsg", "m").put("imgUrl", "u").put("imgDeeplink", "l").put("mediaLocalPath", "p"))
        // Every optional string field gets its own value v-<name>, so a field lost in parcelling
        // cannot match by chance.
        val all = listOf("subtitle", "mediaLocalPath", "deeplink", "status", "publishedDate", "schDt", "ttl", "soundFile", "aChannelId", "collapseKey")
        val payload = TestSupport.smartechPush(smtPayload("p1", "gif", "mediaUrl" to "u", "sound" to true, "spn" to "1", "actionButton" to buttons,
            "carousel" to carousel, "pnMeta" to JSONObject().put("m", 1), "attrParams" to JSONObject().put("__stm_medium", "push"),
            *all.map { it to "v-$it" }.toTypedArray()))
            .put("sourceType", 2).put("is_schedule_pn", 1).put("is_snoozed_pn", 1)
            .put("smtCustomPayload", JSONObject().put("o", JSONObject().put("a", JSONArray().put(1).put("b"))))
        // Fields that are only set after parsing get values by hand, the carousel item included.
        val data = parse(payload, 3)!!.apply {
            mScheduledPNStatus = "s"; action = "a"; mIsForInbox = true; mIsDownloadInProgress = true; isPlaying = true
            notificationId = 7; mDownloadStatus = true; mCarouselList!![0].mDownloadStatus = true
        }
        // No field may be null, false, 0 or empty before parcelling; otherwise a field the parcel
        // drops would read back as the same default and the comparison below would miss it.
        assertEquals(emptyList<String>(), fields(data).filterValues { it == null || it == false || it == 0 || it == "" }.keys.toList())

        // Writes the whole Intent as a PendingIntent extra is written, then rewinds the parcel
        // before reading it back.
        val parcel = Parcel.obtain().apply { Intent().putExtra("notificationParcel", data).writeToParcel(this, 0); setDataPosition(0) }
        val copy = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra<Parcelable>("notificationParcel")!!
        parcel.recycle()
        // fields covers every declared field, list items included, so each one must survive the
        // round trip.
        assertEquals(fields(data), fields(copy))
    }

    @Test
    fun trackedDeliveryAndOpenAreRecordedOncePerTridAndStartThePushAmpWork() {
        // A daemon thread lets the JVM exit even if work is still pending; the same executor runs
        // both work and internal tasks.
        val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        WorkManager.initialize(TestSupport.context, Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build())
        try {
            val work = WorkManager.getInstance(TestSupport.context)
            /** Tracks [event] with no push amp work enqueued; true when the call enqueued it. */
            fun track(payload: JSONObject, event: NotificationEvent): Boolean {
                // Cancelling first makes the ENQUEUED check below reflect only this call.
                work.cancelUniqueWork("smt_push_amp_work").result.get()
                PushNotificationManager.getInstance().trackNotificationEvent(TestSupport.context, payload, 1, event)
                return work.getWorkInfosForUniqueWork("smt_push_amp_work").get().any { it.state == WorkInfo.State.ENQUEUED }
            }
            val push = TestSupport.smartechPush(smtPayload("t1"))
            val events = listOf(NotificationEvent.DELIVERY, NotificationEvent.DELIVERY, NotificationEvent.OPEN, NotificationEvent.OPEN)
            // Only the first delivery and the first open of t1 enqueue the work; the repeats are
            // ignored.
            assertEquals(listOf(true, false, true, false), events.map { track(push, it) })
            // A payload from another source tracks nothing and enqueues nothing.
            assertFalse(track(JSONObject().put("smtSrc", "other").put("smtPayload", smtPayload("t2")), NotificationEvent.DELIVERY))
            // One delivery row (12) and then one open row (13), and a single stored push.
            assertEquals(listOf("12", "13"), TestSupport.rows("SELECT campaign_id FROM events ORDER BY _id").map { it["campaign_id"] })
            assertEquals(listOf("t1"), TestSupport.rows("SELECT tr_id FROM pushNotification").map { it["tr_id"] })
        } finally {
            // Clears WorkManager's static instances so later tests can initialize it again, since
            // initialize fails when an instance already exists.
            listOf("sDefaultInstance", "sDelegatedInstance").forEach {
                WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
