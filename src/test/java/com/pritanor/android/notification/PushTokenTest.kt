/*
 * Feeds new Firebase tokens to SMTFbMessagingService and checks how they are kept in preferences
 * and reported. The first token is recorded as event 86, a change as event 88 with the old token,
 * and a repeat or empty token changes nothing. Until isINITApiCallSuccessful is set, the first
 * token's event is parked in smt_fcm_payload instead of being recorded. The service also passes
 * the token on to the app's own messaging service, and each incoming push consults
 * pn_token_timestamp to decide whether to record a fresh token event.
 */
package com.pritanor.android.notification

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.SMTFirebaseMessagingService
import com.pritanor.android.TestSupport
import com.pritanor.android.preference.PreferenceManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    /** The app's own messaging service, as an app declares it for com.google.firebase.MESSAGING_EVENT. */
    class AppMessagingService : SMTFirebaseMessagingService() {
        /**
         * tokens is in the companion because the instance that gets the callback is not one the
         * test holds; the test that reads it clears it first.
         */
        override fun onNewToken(context: Context, newToken: String?) { tokens += newToken }
        override fun onMessageReceived(context: Context, message: RemoteMessage?) {}
        companion object { val tokens = mutableListOf<String?>() }
    }

    /**
     * A getter rather than a stored value, so the manager is looked up only when used, after setUp
     * has run reset.
     */
    private val prefs get() = PreferenceManager.getInstance(TestSupport.context, null)

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Creates the service under Robolectric and delivers the token as Firebase would.
     */
    private fun newToken(token: String) = Robolectric.setupService(SMTFbMessagingService::class.java).onNewToken(token)

    /** The payload that EventTracker.trackEvent recorded for each token event, in order. */
    private fun tokenEvents() = TestSupport.rows("SELECT * FROM events WHERE campaign_id IN (86, 88) ORDER BY _id")
        .map { it["campaign_id"] to JSONObject(it["payload"]!!).getJSONObject("payload") }

    @Test
    fun firstTokenIsStoredAndItsEventParkedUntilInit() {
        // Without a successful init, no event is recorded; its type 86 and payload wait in
        // preferences.
        newToken("tok-1")

        assertEquals("tok-1", prefs.getString("push_token_current"))
        assertEquals("tok-1", prefs.getString("fcm_push_token_current"))
        assertEquals(86, prefs.getInt("smt_fcm_event_type"))
        val parked = JSONObject(prefs.getString("smt_fcm_payload"))
        assertEquals("fcm", parked.getString("gwSource"))
        assertEquals("tok-1", parked.getString("pushToken"))
    }

    @Test
    fun firstTokenEventIsRecordedOnceInitSucceeded() {
        // With init marked successful, the event is recorded at once and the parked payload is
        // cleared to empty.
        prefs.setBoolean("isINITApiCallSuccessful", true)
        newToken("tok-1")

        val (id, payload) = tokenEvents().single()
        assertEquals("86", id)
        assertEquals("tok-1", payload.getString("pushToken"))
        assertEquals("", prefs.getString("smt_fcm_payload"))
    }

    @Test
    fun newTokenRecordsUpdateWithOldToken() {
        prefs.setBoolean("isINITApiCallSuccessful", true)
        newToken("tok-1")
        // A different second token records 88 with both tokens and moves tok-1 to the old-token
        // keys.
        newToken("tok-2")

        val (id, payload) = tokenEvents().last()
        assertEquals("88", id)
        assertEquals("tok-1", payload.getString("pushTokenOld"))
        assertEquals("tok-2", payload.getString("pushToken"))
        assertEquals("tok-1", prefs.getString("push_token_old"))
        assertEquals("tok-1", prefs.getString("fcm_push_token_old"))
        assertEquals("tok-2", prefs.getString("push_token_current"))
    }

    @Test
    fun sameOrEmptyTokenChangesNothing() {
        prefs.setBoolean("isINITApiCallSuccessful", true)
        newToken("tok-1")
        // The repeat and the empty token add no event and leave the current token as it is.
        newToken("tok-1")
        newToken("")

        assertEquals(1, tokenEvents().size)
        assertEquals("tok-1", prefs.getString("push_token_current"))
    }

    @Test
    fun appsOwnServiceGetsNewToken() {
        val app = ComponentName(TestSupport.context, AppMessagingService::class.java)
        // Registers the app's service for MESSAGING_EVENT so SMTFbMessagingService can find it and
        // forward to it.
        shadowOf(TestSupport.context.packageManager).apply {
            addServiceIfNotPresent(app)
            addIntentFilterForService(app, IntentFilter("com.google.firebase.MESSAGING_EVENT"))
        }
        AppMessagingService.tokens.clear()

        newToken("tok-1")

        assertEquals(listOf<String?>("tok-1"), AppMessagingService.tokens)
    }

    @Test
    fun tokenRefreshCheckBeforeEachPushRecordsGeneratedEventOnlyAfterInterval() {
        prefs.setString("push_token_current", "tok-1")
        // Only the timestamp 61 minutes old leads to a token event, not the one 30 minutes old;
        // after each push the timestamp is reset to now either way.
        for ((trid, minutesAgo) in listOf("trid-1" to 61, "trid-2" to 30)) {
            prefs.setLong("pn_token_timestamp", System.currentTimeMillis() - minutesAgo * 60_000L)
            TestSupport.receive(TestSupport.smartechMessage(TestSupport.smtPayload(trid)))
            assertTrue(System.currentTimeMillis() - prefs.getLong("pn_token_timestamp", 0) < 60_000)
        }

        // The single event is 86 with gwSource fcm, from the first push.
        val (id, payload) = tokenEvents().single()
        assertEquals("86", id)
        assertEquals("fcm", payload.getString("gwSource"))
    }
}
