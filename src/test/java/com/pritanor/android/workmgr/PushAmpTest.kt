/*
 * The tests run the periodic push-amp worker against a local HTTP server, whose base URL and the
 * device guid are written to preferences before each test. WorkManager is initialized with one
 * background executor, and each run is enqueued and then awaited by watching WorkManager's
 * WorkerWrapper log lines, which also give its result. A run polls /app/v1/pushamp, stores
 * paEnabled and paInterval from the answer, shows immediate pushes, schedules those with a schDt
 * and skips pushes already received. tearDown stops the server and clears WorkManager's statics so
 * the next test can initialize it again.
 */
package com.pritanor.android.workmgr

import android.app.AlarmManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import backend.BackendStub
import com.pritanor.android.TestSupport
import com.pritanor.android.preference.PreferenceManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestSupport.Jobs::class])
class PushAmpTest {
    private val context get() = TestSupport.context
    private val preferences get() = PreferenceManager.getInstance(context, null)
    /** WorkManager's Room database refuses the main thread, so its work runs on one background thread. */
    private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    /**
     * Port 0 lets the system choose a free port; baseUrl reports the one chosen.
     */
    private val backend = BackendStub(0, File("src/test/resources/media"))
    private val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Before
    fun setUp() {
        TestSupport.reset()
        // Must run before any getInstance call; one executor serves both the workers and
        // WorkManager's own tasks, so they run one at a time.
        WorkManager.initialize(context, Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build())
        preferences.setString("SMT_BASE_URL_PUSHAMP", backend.baseUrl())
        // The same guid that queue files pushes under, so this device's poll receives them.
        preferences.setString("smt_guid", "device-1")
    }

    /** WorkManager keeps its instance in statics that outlive Robolectric's app. */
    @After
    fun tearDown() {
        backend.stop()
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            // Nulling both fields lets the next setUp call initialize again, which throws while an
            // instance exists; the field names tie this to WorkManagerImpl's internals.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * A message such as "Worker result SUCCESS for ..." becomes "Worker result SUCCESS".
     */
    private fun results() = ShadowLog.getLogsForTag("WM-WorkerWrapper").map { it.msg.substringBefore(" for") }

    /**
     * get() blocks until WorkManager answers from its database.
     */
    private fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("smt_push_amp_work").get()

    /** Enqueues the periodic work as the SDK does (or [enqueue]); WorkManager runs it at once. Gives the worker's result. */
    private fun runPushAmp(enqueue: () -> Unit = { WorkManagerHelper.getInstance().startWork(context) }): String {
        // Cancels, and waits for, any earlier work of that unique name so the next enqueue starts
        // a fresh run.
        WorkManager.getInstance(context).cancelUniqueWork("smt_push_amp_work").result.get()
        // With one result logged before, idle waits until a second appears, and last() is then
        // this run's result.
        val runs = results().size
        enqueue()
        TestSupport.idle { results().size > runs }
        return results().last()
    }

    private fun queue(trid: String, vararg extra: Pair<String, Any>) =
        backend.queuePush("device-1", TestSupport.smartechPush(TestSupport.smtPayload(trid, "simple", *extra)).toString())

    @Test
    fun aRunShowsTheQueuedPushesOnceAndSchedulesTheRest() {
        backend.setPushAmp(true, 30)
        queue("pa1")
        queue("pa2")
        queue("pa3", "schDt" to format.format(Date(System.currentTimeMillis() + 600_000)), "ttl" to format.format(Date(System.currentTimeMillis() + 3_600_000)))
        // A stale value that a successful run must overwrite with the current epoch seconds, as
        // checked below.
        preferences.setString("smt_pa_request_time", "1")

        assertEquals("Worker result SUCCESS", runPushAmp())
        // Storing pa3 and setting its alarm happen in job work, which only runJobs executes.
        TestSupport.runJobs()
        assertEquals(setOf("Title pa1", "Title pa2"), TestSupport.notifications().map { TestSupport.title(it) }.toSet())
        // SMTAlarmService records the scheduled push's delivery when it sets the alarm.
        assertEquals(listOf("pa1", "pa2", "pa3"), TestSupport.rows("SELECT payload FROM events WHERE campaign_id = 12").map { JSONObject(it["payload"]!!).getString("trid") }.sorted())
        assertEquals("s", TestSupport.rows("SELECT schedule_status FROM pushNotification WHERE tr_id = ?", "pa3").single()["schedule_status"])
        // Only pa3 sets an alarm; pa1 and pa2 were shown at once.
        assertEquals(1, shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size)
        // Copied from the answer's pa_enable and pa_freq.
        assertEquals(true to 30, preferences.getBoolean("paEnabled", false) to preferences.getInt("paInterval"))
        assertTrue(System.currentTimeMillis() / 1000 - preferences.getString("smt_pa_request_time").toLong() < 60)

        // The server hands each push out once, so a second run finds nothing new and the count
        // stays at two.
        assertEquals("Worker result SUCCESS", runPushAmp())
        assertEquals(2, TestSupport.notifications().size)
    }

    @Test
    fun aPushAlreadyReceivedIsSkippedAndTheNextIsShown() {
        TestSupport.receive(TestSupport.smartechMessage(TestSupport.smtPayload("known")))
        TestSupport.runJobs()
        // Clears the first showing, so a notification for known after the run would mean it was
        // shown again.
        TestSupport.notificationManager.cancelAll()
        queue("known")
        queue("new")

        assertEquals("Worker result SUCCESS", runPushAmp())
        TestSupport.runJobs()
        assertEquals(listOf("Title new"), TestSupport.notifications().map { TestSupport.title(it) })
    }

    @Test
    fun scheduledPushesWithoutAPublishedDateAreAllScheduled() {
        val (at, ttl) = listOf(600_000, 3_600_000).map { format.format(Date(System.currentTimeMillis() + it)) }
        for (trid in listOf("s1", "s2")) queue(trid, "schDt" to at, "ttl" to ttl)

        assertEquals("Worker result SUCCESS", runPushAmp())
        TestSupport.runJobs()
        // Without a publishedDate to choose between them, both are stored with status s.
        assertEquals(listOf("s", "s"), TestSupport.rows("SELECT schedule_status FROM pushNotification WHERE tr_id IN ('s1', 's2')").map { it["schedule_status"] })
    }

    @Test
    fun pushesOfOneCollapseKeyAreShownOnceAfterTheLoop() {
        queue("c1", "collapseKey" to "score", "publishedDate" to "2024-01-01T10:00:00")
        queue("c2", "collapseKey" to "score", "publishedDate" to "2024-01-01T10:05:00")

        assertEquals("Worker result SUCCESS", runPushAmp())

        // Both pushes are stored, yet only one notification is shown, and without runJobs.
        assertEquals(2, TestSupport.rows("SELECT * FROM pushNotification WHERE tr_id IN ('c1', 'c2')").size)
        assertEquals(1, TestSupport.notifications().size)
    }

    @Test
    fun aDisabledOrUnreachableBackendFailsTheWork() {
        backend.setPushAmp(false, 15)
        WorkManagerHelper.getInstance().startWork(context)
        // With pa_enable 0 in the answer, the periodic work ends cancelled and paEnabled is stored
        // as false.
        TestSupport.idle { work().any { it.state == WorkInfo.State.CANCELLED } }
        assertEquals(listOf(WorkInfo.State.CANCELLED), work().map { it.state })

        assertEquals(false, preferences.getBoolean("paEnabled", true))
        assertEquals("Worker result FAILURE", runPushAmp { WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(SMTPushAmpWorker::class.java)) })
        // One request in all: the periodic run polled, so the one-time run failed without calling
        // the server.
        assertEquals(1, backend.requests("/app/v1/pushamp"))

        preferences.setBoolean("paEnabled", true)
        backend.stop()
        // With the server stopped the poll cannot connect, and the worker fails.
        assertEquals("Worker result FAILURE", runPushAmp())
    }

    @Test
    fun startWorkEnqueuesThePeriodicWorkOnceAndCancelRemovesIt() {
        WorkManagerHelper.getInstance().startWork(context)
        WorkManagerHelper.getInstance().startWork(context)
        TestSupport.idle { work().isNotEmpty() }
        // Two startWork calls leave a single entry under the unique name.
        assertEquals(1, work().size)
        assertTrue(work().single().state != WorkInfo.State.CANCELLED)

        WorkManagerHelper.getInstance().cancelPushAmp(context)
        // Cancelling keeps the entry and sets its state to CANCELLED.
        TestSupport.idle { work().single().state == WorkInfo.State.CANCELLED }
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }
}
