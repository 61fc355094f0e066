/*
 * Three gateway constants, each paired with its lower-case event string.
 */
package com.pritanor.android.utility

/**
 * The push gateway a token or payload came through. value is what events carry as gwSource.
 */
enum class GatewaySource(val value: String) {
    FCM("fcm"),
    XIAOMI("xiaomi"),
    PUSH_AMP("pushamp")
}
