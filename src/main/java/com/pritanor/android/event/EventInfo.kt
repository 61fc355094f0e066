/*
 * Collects app and device details once, when the object is built, into queryString, which later
 * reads return unchanged.
 */
package com.pritanor.android.event

import android.content.Context
import android.os.Build
import com.pritanor.android.preference.PreferenceManager
import java.net.URLEncoder

/**
 * App and device details sent along with API requests, as a URL query string.
 */
internal class EventInfo(context: Context) {

    val bundleId: String = context.packageName

    val queryString: String

    init {
        // linkedMapOf keeps insertion order, so the keys always appear in this order.
        val params = linkedMapOf(
            "appId" to PreferenceManager.getInstance(context, null).getString("app_id"),
            "appVersion" to context.packageManager.getPackageInfo(bundleId, 0).versionName,
            "osVersion" to Build.VERSION.RELEASE,
            "deviceMake" to DeviceInfoProvider(context).getDeviceMake(),
            "deviceModel" to Build.MODEL
        )
        queryString = params.entries.joinToString("&") {
            // Only values are URL-encoded. A null value, such as a missing versionName, is sent
            // empty, as appVersion=.
            it.key + "=" + URLEncoder.encode(it.value ?: "", "UTF-8")
        }
    }
}
