/*
 * Lists notification lifecycle events, each paired with an integer type code.
 */
package com.pritanor.android.notification

enum class NotificationEvent(var type: Int) {
    OPEN(1), DELIVERY(2), DISSMISS(3)
}
