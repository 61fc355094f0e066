/*
 * Picks the object that builds a notification for a given template type string. The type is
 * compared against NotificationType values in order. Carousel and big-image builders are created
 * fresh on each call, GIF and audio ones come from their getInstance methods, and any unmatched
 * type falls back to SimpleNotificationSender. The result is typed Any, so callers must cast it to
 * the builder they expect.
 */
package com.pritanor.android.notification

import android.content.Context
import com.pritanor.android.notification.audio.AudioNotification
import com.pritanor.android.notification.carousel.CarouselPortraitGenerator
import com.pritanor.android.notification.carousel.SMTCarouselLandscapePNGenerator
import com.pritanor.android.notification.gif.GifNotificationManager
import java.lang.ref.WeakReference

class NotificationFactory {
    fun createTemplate(type: String, context: Context): Any {
        return when {
            type == NotificationType.CAROUSEL_LANDSCAPE.type -> {
                SMTCarouselLandscapePNGenerator(WeakReference(context))
            }
            type == NotificationType.CAROUSEL_PORTRAIT.type -> {
                CarouselPortraitGenerator(WeakReference(context))
            }
            type == NotificationType.GIF.type -> {
                GifNotificationManager.getInstance(WeakReference(context))
            }
            type == NotificationType.AUDIO.type -> {
                AudioNotification.getInstance()
            }
            type == NotificationType.BIG_IMAGE.type -> {
                 BigImageNotifier()
            }
            else -> SimpleNotificationSender()
        }
    }
}
