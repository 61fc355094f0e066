/*
 * Contract for recording an in-app event by integer type with an optional landing URL, and for
 * toggling enablement.
 */
package com.pritanor.android.inapp

import com.pritanor.android.inapp.model.InAppData

interface InAppEventRecorder {

    fun recordInAppEvent(eventType: Int, inAppData: InAppData, landingPageUrl: String? = null)
    fun setInAppEnabled(isEnabled: Boolean)
}
