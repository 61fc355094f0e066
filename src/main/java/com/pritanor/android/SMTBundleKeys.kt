/*
 * Shared bundle key strings for a click's deep-link path and custom payload.
 */
package com.pritanor.android

import androidx.annotation.Keep

class SMTBundleKeys {

    @Keep
    companion object {
        const val SMT_BUNDLE_KEY_CLICK_DEEPLINK = "clickDeepLinkPath"
        const val SMT_BUNDLE_KEY_CLICK_CUSTOM_PAYLOAD = "clickCustomPayload"
    }

}
