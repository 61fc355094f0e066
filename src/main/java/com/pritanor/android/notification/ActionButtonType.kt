/*
 * Maps each action-button kind to the integer code its button data carries.
 */
package com.pritanor.android.notification

enum class ActionButtonType(val value: Int) {
    NORMAL(1), COPY(2), DISMISS(3), SNOOZE(4), REPLY(5)
}
