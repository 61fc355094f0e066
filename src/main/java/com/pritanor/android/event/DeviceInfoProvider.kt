/*
 * Reports the device maker exactly as Build.MANUFACTURER gives it.
 */
package com.pritanor.android.event

import android.content.Context
import android.os.Build

internal class DeviceInfoProvider(context: Context) {

    fun getDeviceMake(): String? {
        return Build.MANUFACTURER
    }
}
