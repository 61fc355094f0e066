/*
 * Exercises the network layer end to end and each response parser on its own. A POST travels
 * through NetworkService to a local HttpServer, and its outcome reaches an SMTResponseListener.
 * ApiClient.execute is called directly against a refused port. The parsers are fed hand-built
 * NetworkResponse objects. The parser tests pin how status codes, null, empty, non-JSON and
 * wrongly typed fields map onto isSuccess and the typed payload.
 */
package com.pritanor.android.network

import android.os.Looper
import com.pritanor.android.TestSupport
import com.pritanor.android.network.core.NetworkResponse
import com.pritanor.android.network.models.ApiRequest
import com.pritanor.android.network.models.ApiRequest.ApiType
import com.pritanor.android.network.models.ApiResponse
import com.pritanor.android.network.models.InboxResponse
import com.pritanor.android.network.models.PushAmpResponse
import com.pritanor.android.network.parser.ApiResponseParser
import com.pritanor.android.network.parser.InboxResponseParser
import com.pritanor.android.network.parser.PushAmpResponseParser
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun postSendsTheParamsJsonAndIoFailureReachesTheListenerOnTheMainThread() {
        val received = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port, read back later through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        server.createContext("/") { ex ->
            received += ex.requestMethod + " " + ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The declared length 12 is exactly the byte count of {"inbox":[]}, so the listener
            // gets a complete JSON body.
            ex.sendResponseHeaders(200, 12); ex.responseBody.write("""{"inbox":[]}""".toByteArray()); ex.close()
        }
        val calls = CopyOnWriteArrayList<Pair<String, Boolean>>()
        // Evaluated inside each callback, so the recorded flag says whether that callback ran on
        // the main looper.
        val main = { Looper.myLooper() == Looper.getMainLooper() }
        val listener = object : SMTResponseListener {
            override fun onResponseSuccess(response: ApiResponse) { calls += "success ${main()}" to response.isSuccess }
            override fun onResponseFailure(response: ApiResponse) { calls += "failure ${main()}" to response.isSuccess }
        }
        val params = JSONArray().put(JSONObject().put("name", "Zoë \"x\"").put("n", 1))
        // The first base reaches the local server. The second targets port 1, where the connection
        // is refused, so one success and one failure are expected.
        for (base in listOf("http://127.0.0.1:${server.address.port}/", "http://127.0.0.1:1/")) {
            val size = calls.size
            NetworkService.getInstance(NetworkThreadManager.getInstance()).processRequest(ApiRequest.Builder()
                .setHttpMethod(HttpMethod.POST).setBaseUrl(base).setEndPoint("app/v1/inbox").setApiType(ApiType.INBOX_API)
                .setResponseListener(listener).setParams(params).build())
            // Waits until this round adds a callback, so the two requests never overlap.
            TestSupport.idle { calls.size > size }
        }
        server.stop(0)
        // Only the reachable request arrives, and its body is the params array's JSON text,
        // unwrapped, with the non-ASCII letter and quotes intact.
        assertEquals(listOf("POST $params"), received)
        assertEquals(listOf("success true" to true, "failure true" to false), calls)
        // Calls execute synchronously with no listener; a refused connection still yields a typed
        // PushAmpResponse, just not a successful one.
        val refused = ApiClient(ApiRequest.Builder().setBaseUrl("http://127.0.0.1:1/").setApiType(ApiType.PUSH_AMPLIFICATION).build())
        assertFalse((refused.execute() as PushAmpResponse).isSuccess)
    }

    @Test
    fun pushAmpParserReadsEachFieldAloneAndKeepsNoDataForBadBodies() {
        val parse = { body: String? -> PushAmpResponseParser().parse(NetworkResponse(200, body)) }
        // A null body makes the response unsuccessful even with status 200.
        assertFalse(parse(null).isSuccess)
        // Null, empty and HTML bodies all leave data null rather than throwing.
        assertEquals(listOf(null, null, null), listOf(null, "", "<html>busy</html>").map { parse(it).data })
        // Each field is read independently. The string "1" still enables, the unparsable "x"
        // interval becomes 0, and the schPn entries become strings, with the object kept as its
        // JSON text.
        val data = parse("""{"pa_enable":"1","pa_freq":"x","notifications":"none","schPn":[{"a":1},"s"],"rmSchPn":{}}""").data!!
        assertEquals(true to 0, data.paEnabled to data.paInterval)
        assertEquals(listOf("""{"a":1}""", "s"), data.scheduledNotifications)
        // Fields of the wrong JSON type, here a string and an object where arrays are expected,
        // come out null.
        assertNull(data.notifications ?: data.removeScheduledNotifications)
        // pa_enable 2 counts as disabled. An empty notifications array gives an empty list, while
        // the absent schPn gives null.
        val empty = parse("""{"pa_enable":2,"notifications":[]}""").data!!
        assertEquals(listOf(false, emptyList<String>(), null), listOf(empty.paEnabled, empty.notifications, empty.scheduledNotifications))
    }

    @Test
    fun inboxParserKeepsTheCodeForBadBodiesAndDropsEntriesWithoutTrid() {
        val parse = { code: Int, body: String? -> InboxResponseParser().parse(NetworkResponse(code, body))!! }
        // With status 200, a missing body, a non-object body, a missing inbox and a non-array
        // inbox all still report success, with a null list.
        for (body in listOf(null, "", "[]", "{}", """{"inbox":[]}""", """{"inbox":"x"}""")) {
            assertEquals(true to null, parse(200, body).let { it.isSuccess to it.inboxList })
        }
        val good = TestSupport.smartechPush(
            TestSupport.smtPayload("t1", "simple", "status" to "read", "publishedDate" to "2024-01-02T10:00:00"))
        // The string entry and the object without a trid are dropped, leaving only the well-formed
        // push.
        val list = parse(200, JSONObject().put("inbox", JSONArray().put("garbage").put(JSONObject()).put(good)).toString()).inboxList!!
        // The payload is the whole entry's JSON text, and publishedDate is parsed into positive
        // epoch milliseconds.
        assertEquals(listOf(listOf("t1", "read", good.toString(), true)), list.map { listOf(it.trId, it.status, it.payload, it.publishedDate > 0) })
    }

    @Test
    fun apiResponseParserGivesEachApiTypeItsTypedAnswer() {
        val parse = { code: Int, body: String, type: ApiType -> ApiResponseParser().parseResponse(NetworkResponse(code, body), type) }
        val push = TestSupport.smartechPush(
            TestSupport.smtPayload("t1", "simple", "status" to "read", "publishedDate" to "2024-01-02T10:00:00"))
        val inbox = parse(200, JSONObject().put("inbox", JSONArray().put(push)).toString(), ApiType.INBOX_API) as InboxResponse
        // 1704189600000 is 2024-01-02T10:00:00 read as UTC: 1704153600 seconds for midnight plus
        // 36000 for ten hours.
        assertEquals(listOf(listOf(true, "t1", "read", 1704189600000L)), inbox.inboxList!!.map { listOf(inbox.isSuccess, it.trId, it.status, it.publishedDate) })
        val amp = parse(200, """{"pa_enable":1,"pa_freq":30,"notifications":["n"],"schPn":["s"],"rmSchPn":["r"]}""", ApiType.PUSH_AMPLIFICATION) as PushAmpResponse
        assertEquals(listOf(true, 30, listOf("n"), listOf("s"), listOf("r")),
            amp.data!!.run { listOf(paEnabled, paInterval, notifications, scheduledNotifications, removeScheduledNotifications) })
        // Success follows the status code alone, while the non-JSON body "busy" leaves the typed
        // payloads null both for 200 and for 503.
        for ((code, ok) in listOf(200 to true, 503 to false)) {
            val (i, a) = parse(code, "busy", ApiType.INBOX_API) as InboxResponse to parse(code, "busy", ApiType.PUSH_AMPLIFICATION) as PushAmpResponse
            assertEquals(listOf(ok, ok, null, null), listOf(i.isSuccess, a.isSuccess, i.inboxList, a.data))
        }
    }
}
