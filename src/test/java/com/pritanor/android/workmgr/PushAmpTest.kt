package com.pritanor.android.workmgr

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.url
import com.pritanor.android.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class PushAmpTest {
    private val context get() = TestSupport.context
    /** WorkManager's Room database refuses the main thread, so its work runs on one background thread. */
    private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    @Before
    fun setUp() {
        TestSupport.reset()
        WorkManager.initialize(context, Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build())
    }

    /** WorkManager keeps its instance in statics that outlive Robolectric's app. */
    @After
    fun tearDown() {
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    private fun results() = ShadowLog.getLogsForTag("WM-WorkerWrapper").map { it.msg.substringBefore(" for") }

    private fun runPushAmp(server: HttpServer) {
        PreferenceManager.getInstance(context, null).setString("SMT_BASE_URL_PUSHAMP", server.url("/"))
        val runs = results().size
        WorkManagerHelper.getInstance().startWork(context)
        TestSupport.idle { results().size > runs }
    }

    @Test
    fun pushAmpShowsEachNewNotificationOnce() {
        val payload = JSONObject().put("smtSrc", "Smartech").put("smtPayload", TestSupport.smtPayload("pa1"))
        val body = JSONObject().put("pa_enable", 1).put("pa_freq", 30).put("notifications", JSONArray().put(payload))
        val server = TestSupport.serve(mapOf("/app/v1/pushamp" to body.toString().toByteArray()))
        runPushAmp(server)
        assertEquals(listOf("Title pa1"), TestSupport.notifications().map { TestSupport.title(it) })
        assertEquals(1, TestSupport.rows("SELECT * FROM pushNotification WHERE tr_id = ?", "pa1").size)
        assertEquals(30, PreferenceManager.getInstance(context, null).getInt("paInterval"))
        WorkManagerHelper.getInstance().cancelPushAmp(context)
        runPushAmp(server)
        assertEquals(1, TestSupport.notifications().size)
        assertEquals(listOf("Worker result SUCCESS", "Worker result SUCCESS"), results())
        server.stop(0)
    }

    @Test
    fun pushAmpFailsOnServerError() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        server.start()
        runPushAmp(server)
        assertEquals(listOf("Worker result FAILURE"), results())
        server.stop(0)
    }
}
