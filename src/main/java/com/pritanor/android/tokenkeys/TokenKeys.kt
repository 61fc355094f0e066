/*
 * Maps a gateway source to the four preference key names under which current and previous tokens
 * are stored, filled once at construction.
 */
package com.pritanor.android.tokenkeys

import com.pritanor.android.utility.GatewaySource

class TokenKeys(private val gwSource: GatewaySource) {

    lateinit var currentTokenPreferenceKeyName: String
    lateinit var oldTokenPreferenceKeyName: String
    lateinit var currentPushTokenPreferenceKeyName: String
    lateinit var oldPushTokenPreferenceKeyName: String

    init {
        initKeys()
    }

    private fun initKeys() {
        // Sources other than FCM, PUSH_AMP and XIAOMI leave all four lateinit fields unset, so
        // reading one throws UninitializedPropertyAccessException.
        when (gwSource.value) {
            // FCM and PUSH_AMP share one key set, so both sources read and write the same stored
            // tokens.
            GatewaySource.FCM.value, GatewaySource.PUSH_AMP.value -> {
                currentPushTokenPreferenceKeyName = "push_token_current"
                currentTokenPreferenceKeyName = "fcm_push_token_current"
                oldPushTokenPreferenceKeyName = "push_token_old"
                oldTokenPreferenceKeyName = "fcm_push_token_old"
            }

            GatewaySource.XIAOMI.value -> {
                currentPushTokenPreferenceKeyName = "xiaomi_token_current"
                currentTokenPreferenceKeyName = "xiaomi_push_token_current"
                oldPushTokenPreferenceKeyName = "xiaomi_token_old"
                oldTokenPreferenceKeyName = "xiaomi_push_token_old"
            }
        }
    }
}
