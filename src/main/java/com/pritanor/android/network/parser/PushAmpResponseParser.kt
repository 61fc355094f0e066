/*
 * Turns a push amplification reply into a PushAmpResponse. It fills PushAmpData with the enable
 * flag, the interval, and three lists of JSON strings: notifications, scheduled notifications, and
 * notifications to remove. Each field is read in its own try block, so one bad field is logged and
 * skipped without stopping the rest. A null body returns a bare response with no code and no data.
 * A body that is not a JSON object returns the code with data still null.
 */
package com.pritanor.android.network.parser

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.core.NetworkResponse
import com.pritanor.android.network.models.PushAmpResponse
import com.pritanor.android.network.models.PushAmpResponse.PushAmpData
import org.json.JSONObject

/**
 * PushAmpResponseParser is responsible for parsing PushAmpResponse.
 */
internal class PushAmpResponseParser {

    private val tag = PushAmpResponseParser::class.java.simpleName
    private val paEnableKey = "pa_enable"
    private val paFreqKey = "pa_freq"
    private val notificationsKey = "notifications"
    private val scheduledPnKey = "schPn"
    private val removeScheduledPnKey = "rmSchPn"


    /**
     * It accepts NetworkResponse and returns data as PushAmpResponse.
     */
    fun parse(networkResponse: NetworkResponse): PushAmpResponse {
        val pushAmpResponse = PushAmpResponse()
        val response = networkResponse.getResponse()
        // This early return happens before setResponseCode, so a null body also leaves the
        // response code unset on the returned object.
        if (response == null) {
            SMTLogger.v("SMTPushAmpParser", "PushAmp response is null")
            return pushAmpResponse
        }

        pushAmpResponse.setResponseCode(networkResponse.getResponseCode())

        try {
            val jsonObject = JSONObject(response)
            // Data is created only after the body parses as JSON. The safe-call assignments below
            // all depend on it being non-null, and they would silently do nothing if it were
            // missing.
            pushAmpResponse.data = PushAmpData()

            try {
                // Only the value 1 enables push amplification. A missing key reads as 0, and a
                // value such as 2 also gives false.
                val paEnable = jsonObject.optInt(paEnableKey, 0)
                pushAmpResponse.data?.paEnabled = paEnable == 1
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

            try {
                // A missing or non-numeric pa_freq gives an interval of 0.
                val paFreq = jsonObject.optInt(paFreqKey)
                pushAmpResponse.data?.paInterval = paFreq
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

            try {
                // There is no has() check here, unlike the two lists below. A missing
                // "notifications" key throws, is logged, and leaves notifications unset. An empty
                // array sets an empty list.
                val notificationData = jsonObject.getJSONArray(notificationsKey)
                val stringList: MutableList<String> = mutableListOf()

                if (notificationData.length() > 0) {
                    for (i in 0 until notificationData.length()) {
                        val notifData = notificationData.get(i)
                        stringList.add(notifData.toString())
                    }
                }
                pushAmpResponse.data?.notifications = ArrayList(stringList)
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

            try {
                // The scheduled and remove lists are assigned only when their key is present. A
                // key that holds something other than an array throws and leaves the field unset.
                if (jsonObject.has(scheduledPnKey)) {
                    val scheduledPnArray = jsonObject.getJSONArray(scheduledPnKey)
                    val stringList: MutableList<String> = mutableListOf()
                    if (scheduledPnArray.length() > 0) {
                        for (i in 0 until scheduledPnArray.length()) {
                            // Each element is stored via toString, so a JSON object element
                            // becomes its JSON text and a number becomes its decimal text.
                            val data = scheduledPnArray.get(i)
                            stringList.add(data.toString())
                        }
                    }
                    pushAmpResponse.data?.scheduledNotifications = ArrayList(stringList)
                }
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

            try {
                if (jsonObject.has(removeScheduledPnKey)) {
                    val removeSchPnArray = jsonObject.getJSONArray(removeScheduledPnKey)
                    val removeStringList: MutableList<String> = mutableListOf()
                    if (removeSchPnArray.length() > 0) {
                        for (i in 0 until removeSchPnArray.length()) {
                            val data = removeSchPnArray.get(i)
                            removeStringList.add(data.toString())
                        }
                    }
                    pushAmpResponse.data?.removeScheduledNotifications = ArrayList(removeStringList)
                }
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }

        return pushAmpResponse
    }

}
