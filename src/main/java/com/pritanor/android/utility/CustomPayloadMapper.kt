/*
 * Holds small helpers that the notification code calls. One converts a JSON payload into plain
 * maps and lists; map and toValue call each other once per nesting level. Others read whether the
 * SDK is active from the default preference file, get the Smartech instance, and run the token
 * check before display.
 */
package com.pritanor.android.utility

import android.content.Context
import com.pritanor.android.Smartech
import com.pritanor.android.notification.PushNotificationManager
import com.pritanor.android.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

object CustomPayloadMapper {

    /**
     * Copies a JSON object into a map. Nested objects become maps and arrays become lists, so the
     * result can be parcelled; JSON null values are left out.
     */
    fun map(jsonObject: JSONObject): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Example: {"a":null,"b":[1,null]} gives {b=[1, null]}, so the key a gets no entry at
            // all.
            toValue(jsonObject.opt(key))?.let { map[key] = it }
        }
        return map
    }

    private fun toValue(value: Any?): Any? {
        return when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> map(value)
            is JSONArray -> {
                val list = ArrayList<Any?>()
                for (i in 0 until value.length()) {
                    // Array elements also go through toValue, but a null element stays in the list
                    // as null, so the indexes keep their positions.
                    list.add(toValue(value.opt(i)))
                }
                list
            }
            else -> value
        }
    }

    /**
     * The SDK is active unless the preference is_sdk_active has been set to false.
     */
    fun isSDKActive(context: Context): Boolean {
        return PreferenceManager.getInstance(context, null).getBoolean("is_sdk_active", true)
    }

    fun getSMTHandlerInstance(context: Context): Smartech {
        return Smartech.getInstance(WeakReference(context))
    }

    /**
     * Work due before a push is displayed: the push token refresh check.
     */
    fun runPreDisplayTasks(context: Context) {
        PushNotificationManager.getInstance().checkPnTokenRefresh(context)
    }
}
