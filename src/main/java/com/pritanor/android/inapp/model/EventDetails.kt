package com.pritanor.android.inapp.model

/**
 * Both properties are lateinit, so reading either one before it is set throws
 * UninitializedPropertyAccessException.
 */
class EventDetails {
    lateinit var eventPayload: String
    lateinit var eventDate: String

    // The value is accepted but not stored.
    fun setEventName(eventName: String) {
    }

    // The value is accepted but not stored.
    fun setEventId(eventId: String) {
    }

    // The value is accepted but not stored.
    fun setEventType(eventType: String) {
    }
}
