/*
 * Holds notification icon resource IDs and a background colour for transparent icons; every icon
 * field starts as the app icon from NotificationUtils and can be changed.
 */
package com.pritanor.android.notification

import android.content.Context
import com.pritanor.android.utility.NotificationUtils

class SMTNotificationOptions(val context: Context) {
    var smallIconId: Int = NotificationUtils.getAppIcon(context)
    var largeIconId: Int = NotificationUtils.getAppIcon(context)
    var smallIconTransparentId: Int = NotificationUtils.getAppIcon(context)
    var transparentIconBgColor = "#FFFFFF"
    var placeHolderIcon: Int = NotificationUtils.getAppIcon(context)
}
