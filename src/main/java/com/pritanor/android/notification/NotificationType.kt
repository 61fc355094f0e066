/*
 * Pairs each template with the type string matched against a payload. BIG_IMAGE matches "image",
 * not a string derived from its name.
 */
package com.pritanor.android.notification

/**
 * Template types of a notification. The type strings are lower case, since the parser lower-cases
 * the payload's type before matching.
 */
enum class NotificationType(val type: String) {
    SIMPLE("simple"),
    AUDIO("audio"),
    GIF("gif"),
    BIG_IMAGE("image"),
    CAROUSEL_PORTRAIT("carousel_portrait"),
    CAROUSEL_LANDSCAPE("carousel_landscape"),
    INTERACTIVE("interactive")
}
