/*
 * Fetches inbox notifications from the server and stores them locally. fetchInbox saves the
 * caller's callback and page number, builds a POST request carrying the app id, OS and user
 * identity, and passes it to NetworkService with this object as the response listener. On success,
 * a non-empty list replaces the stored inbox and the file cache. Each item is inserted, items with
 * sent status are tracked, and a local refresh broadcast may follow. The callback then receives
 * the requested page from the database. Callback and page are mutable fields on one shared
 * instance, so a second fetch before a response overwrites the first caller's values.
 */
package com.pritanor.android.inbox

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.database.DbManager
import com.pritanor.android.database.InboxTable
import com.pritanor.android.download.FileCache
import com.pritanor.android.event.EventTracker
import com.pritanor.android.event.EventInfo
import com.pritanor.android.listeners.SMTInboxCallback
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.NetworkService
import com.pritanor.android.network.NetworkThreadManager
import com.pritanor.android.network.HttpMethod
import com.pritanor.android.network.SMTResponseListener
import com.pritanor.android.network.models.ApiRequest
import com.pritanor.android.network.models.ApiResponse
import com.pritanor.android.network.models.InboxResponse
import com.pritanor.android.preference.PreferenceManager
import java.lang.ref.WeakReference
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

internal class InboxManager private constructor(
    private val contextRef: WeakReference<Context>
) : SMTResponseListener {

    private val tag = InboxManager::class.java.simpleName
    /**
     * Set per request and cleared after success or failure, so a later response finds no callback
     * to invoke.
     */
    private var callback: SMTInboxCallback? = null
    /**
     * Page read back from the database on success, then reset to 2.
     */
    private var pageNumber: Int = 2


    /**
     * Uses the URL stored under SMT_BASE_URL, and falls back to the fixed URL only when the weak
     * context reference has been cleared.
     */
    private fun getBaseUrl(): String {
        return contextRef.get()?.let {
            PreferenceManager.getInstance(
                it.applicationContext, null
            ).getString("SMT_BASE_URL")
        } ?: run {
            "https://mock-api.example/nearBygeofences"
        }
    }

    /**
     * Puts one JSON object holding appid, os and identity into a one-element array, which is the
     * form handed to setParams.
     */
    private fun buildRequestParams(): JSONArray {
        val paramsHashMap = HashMap<String, String>()
        paramsHashMap["appid"] =
            PreferenceManager.getInstance(contextRef.get()!!, null)
                .getString("app_id")
        paramsHashMap["os"] = "android"
        paramsHashMap["identity"] =
            PreferenceManager.getInstance(contextRef.get()!!, null)
                .getString("smt_user_identity")
        return JSONArray().put(JSONObject(paramsHashMap))
    }

    private fun buildInboxUrl(): String {
        // When the context is gone, the endpoint ends with a bare "?" and no query string.
        return "app/v1/inbox?" + (contextRef.get()?.let {
            EventInfo(it).queryString
        } ?: "")
    }

    // Handle Inbox Response
    private fun handleInboxResponse(response: ApiResponse?) {
        // Assumes an INBOX_API response is an InboxResponse; any other type throws
        // ClassCastException here.
        val smtInboxResponse = response as InboxResponse

        // A null or empty list leaves the stored inbox and cache untouched, so earlier items
        // remain.
        if (!smtInboxResponse.inboxList.isNullOrEmpty()) {
            // Clearing first makes the new list replace the old entries rather than merge with
            // them.
            DbManager.getInstance(contextRef).clearInbox()
            FileCache.clear(contextRef)

            smtInboxResponse.inboxList?.let { inboxList ->
                inboxList.forEach {
                    DbManager.getInstance(contextRef).insertQueuedNotification(it)
                    // Only sent-status items get an inbox event, tracked with their trId and the
                    // value 1.
                    if (it.status == InboxTable.getSentStatus()) {
                        contextRef.get()?.let { context ->
                            EventTracker.getInstance(context).trackInboxEvent(it.trId, null, 1)
                        }
                    }
                }
                // Sent once after all inserts, not once per item.
                sendInboxRefreshBroadcast()
            }
        }
    }

    private fun sendInboxRefreshBroadcast() {
        val context = contextRef.get() ?: return
        val isFetchLocationInboxStatus =
            PreferenceManager.getInstance(context, null).getInt("is_auto_fetch_location_inbox")
        // The broadcast is sent only when the flag equals 1.
        if (isFetchLocationInboxStatus == 1) {
            val intent = Intent("com.smartech.EVENT_INBOX_REFRESH")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /*
    *  calling Inbox
    */
    fun fetchInbox(callback: SMTInboxCallback?, pageNumber: Int) {
        // Stored before the request so the listener methods can reach them when the response
        // arrives.
        this.callback = callback
        this.pageNumber = pageNumber

        val requestBuilder = ApiRequest.Builder().setHttpMethod(HttpMethod.POST).setEndPoint(buildInboxUrl())
            .setApiType(ApiRequest.ApiType.INBOX_API).setResponseListener(this).setParams(buildRequestParams())
            .setBaseUrl(getBaseUrl())

        this.callback?.onInboxProgress()
        NetworkService.getInstance(NetworkThreadManager.getInstance()).processRequest(requestBuilder.build())
        SMTLogger.i(tag, "INBOX API called 1")
    }

    override fun onResponseSuccess(response: ApiResponse) {
        handleInboxResponse(response)
        // Runs after handleInboxResponse, so the page reflects the refreshed rows, or the older
        // rows when the list was empty.
        callback?.onInboxSuccess(DbManager.getInstance(contextRef).getInboxNotifications(pageNumber))
        callback = null
        pageNumber = 2
    }

    /**
     * Unlike success, this path leaves pageNumber as the caller set it.
     */
    override fun onResponseFailure(response: ApiResponse) {
        callback?.onInboxFail()
        callback = null
    }

    /*
    * Singleton
    */
    companion object {
        @Volatile
        private var INSTANCE: InboxManager? = null

        private fun createInstance(contextRef: WeakReference<Context>): InboxManager {
            return InboxManager(contextRef)
        }

        /**
         * Double-checked: the unlocked read covers the usual case, and the recheck under the lock
         * stops two threads from each creating an instance. Only the first caller's context
         * reference is kept; later arguments are ignored.
         */
        fun getInstance(contextRef: WeakReference<Context>): InboxManager {
            INSTANCE?.let {
                return it
            }
            synchronized(InboxManager::class.java) {
                INSTANCE?.let {
                    return it
                }
                val instance = createInstance(contextRef)
                INSTANCE = instance
                return instance
            }
        }
    }
}
