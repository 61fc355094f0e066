/*
 * Decides whether a raw push payload string is shown and how. Gates on the SDK being active and on
 * push being both opted in and enabled at system level. It then parses the payload, reusing the
 * parse kept in notificationData when possible. Source 1 payloads not yet scheduled are handed to
 * the scheduler. Source 1 duplicates are dropped by trid, and first deliveries are stored and
 * tracked. The payload then goes either to the app's listener or to a per-type template built by
 * the factory. generateNotification is a display-only path that reuses the same parse cache and
 * skips the gates and bookkeeping.
 */
package com.pritanor.android.notification

import android.content.Context
import com.pritanor.android.Smartech
import com.pritanor.android.database.DbManager
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.audio.AudioNotification
import com.pritanor.android.notification.carousel.CarouselPortraitGenerator
import com.pritanor.android.notification.carousel.SMTCarouselLandscapePNGenerator
import com.pritanor.android.notification.gif.GifNotificationManager
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.preference.PreferenceManager
import com.pritanor.android.utility.CustomPayloadMapper
import com.pritanor.android.utility.NotificationUtils
import com.pritanor.android.workmgr.WorkManagerHelper
import java.lang.ref.WeakReference

/**
 * Holds the parsed payload in notificationData between calls. getNotificationData returns that
 * field only for the same payload string and source it was parsed from; any other payload is parsed.
 */
class NotificationDisplayer(private val notificationGeneratorProvider: NotificationFactory) {

    /**
     * Written only by handleNotification and never cleared, so a later call with a different
     * payload replaces it.
     */
    private var notificationData: SMTNotificationData? = null
    private val logTag = NotificationDisplayer::class.java.simpleName

    /**
     * Both conditions must hold. The opt-in flag counts as true when it was never stored.
     */
    private fun isPnEnabled(context: Context): Boolean {
        val isOptedIn = PreferenceManager.getInstance(context, null).getBoolean("opt_in_out_pn", true)
        val isNotificationEnabled = NotificationUtils.isNotificationEnabled(context)
        return isOptedIn && isNotificationEnabled
    }

    /**
     * Returns false when the payload is dropped: inactive SDK, push disabled, parse failure,
     * non-Smartech source, null trid or a source 1 duplicate. Returns true when the payload is
     * deferred to scheduling, shown or passed to the listener. The rescheduled flag only matters
     * for source 1.
     */
    fun handleNotification(context: Context, notifData: String, source: Int, rescheduled:Boolean = false): Boolean {
        CustomPayloadMapper.getSMTHandlerInstance(context)
        if (!CustomPayloadMapper.isSDKActive(context)) {
            SMTLogger.i(logTag, "SDK / Panel is not active")
            return false
        }

        if (!isPnEnabled(context)) {
            SMTLogger.i(logTag, "Either PN notification settings disabled or PN is opt out.")
            return false
        }

        CustomPayloadMapper.runPreDisplayTasks(context)
        SMTLogger.v(logTag, "Notification source check: $source")

        // The result is kept in the field, so later getNotificationData calls on this instance
        // for the same notifData reuse it instead of parsing it again.
        notificationData = getNotificationData(notifData, source)
        if (notificationData == null) {
            SMTLogger.internal(logTag, "Notification model is  check null.")
            return false
        }

        // Source 1 payloads with non-empty scheduled date and TTL, and not yet flagged as
        // scheduled, are stored as a one-item list for later and return true. They get no display,
        // duplicate check or source check.
        if(source == 1){
            //If it is receiving scheduled notifications add them to schedule
            if(notificationData?.mScheduledDate != null && notificationData?.mTtl != null && notificationData?.mIsScheduledPN == 0 &&  notificationData!!.mScheduledDate!!.isNotEmpty()) {
                if (notificationData!!.mTtl!!.isNotEmpty()){
                    val recordManager = NotificationRecordManager()
                    val list = ArrayList<String>().apply {
                        add(notifData)
                    }
                    recordManager.scheduleNotifications(context, list, 1, false)
                    return true
                }
            }
        }

        if (!notificationData!!.isFromSmartech) {
            SMTLogger.i(logTag, "Notification source is not Smartech.")
            return false
        }

        if (notificationData?.mTrid == null) {
            SMTLogger.w(logTag, "Notification transaction id is null")
            return false
        }

        SMTLogger.d("SOURCE TYPE ", source.toString())

        // Only source 1 checks the database for an earlier delivery of the same trid.
        if(source == 1) {
            val trId = notificationData!!.mTrid

            if (trId != null) {
                val dbManager = DbManager.getInstance(WeakReference(context))
                val alreadyNotified = dbManager.isNotificationStored(trId, source)

                if (notificationData!!.mIsScheduledPN == 0 && alreadyNotified) {
                    SMTLogger.i(logTag, "Notification already displayed to user for trId : $trId")
                    return false
                }else if (!rescheduled) {
                    if (notificationData!!.mIsScheduledPN == 0) {
                        if(alreadyNotified) {
                            SMTLogger.i(logTag, "Notification already displayed to user for trId : $trId")
                            return true
                        }
                        val collapseKey = notificationData!!.mCollapse
                        val timeStamp = notificationData!!.mPublishedTimeStamp
                        // Without a collapse key or a publish timestamp, only the raw payload is
                        // stored. With both, an id is computed from the collapse key, set on the
                        // model and saved along with it.
                        if (collapseKey.isNullOrEmpty() || timeStamp == null)
                            dbManager.saveNotificationPayload(trId, notifData, source)
                        else {
                            notificationData!!.notificationId = NotificationUtils.generateNotificationId(context, collapseKey)
                            dbManager.saveNotification(trId, notifData, source, notificationData!!)
                        }

                        // Delivery is tracked only here, on the first save of a non-scheduled
                        // payload.
                        if (source == 1) {
                            val eventTracker = EventTracker.getInstance(context)
                            eventTracker.trackNotificationDelivered(trId, notifData, source, notificationData!!)
                        }
                    } else {
                        // Payloads already flagged as scheduled are neither saved nor tracked.
                        // They only get a collapse-key id when both fields exist.
                        val collapseKey = notificationData!!.mCollapse
                        val timeStamp = notificationData!!.mPublishedTimeStamp
                        if (!collapseKey.isNullOrEmpty() && timeStamp != null) {
                            notificationData!!.notificationId = NotificationUtils.generateNotificationId(context, collapseKey)
                        }
                    }
                }
            }
        } else {
            // Sources other than 1 skip duplicate checks and storage entirely.
            val collapseKey = notificationData!!.mCollapse
            val timeStamp = notificationData!!.mPublishedTimeStamp

            if (!collapseKey.isNullOrEmpty() && timeStamp != null) {
                notificationData!!.notificationId = NotificationUtils.generateNotificationId(context, collapseKey)
            }
        }

        // With listener status 1, the app receives the raw payload and source, no SDK template is
        // built, and no scheduled-delivery event is tracked.
        if (PushNotificationManager.getInstance().getNotificationListenerStatus(context) == 1) {
            val notificationListener = Smartech.getInstance(WeakReference(context)).smtNotificationListener
            notificationListener?.getSmartechNotifications(notifData, source)
        } else {
            notificationData?.let { data ->
                // The type is lower-cased before matching, so matching ignores case, and a missing
                // or unlisted type falls to the simple sender. The factory gets the same type, so
                // each cast below matches the class it returned.
                val notificationType = (data.mNotificationType?.toLowerCase() ?: NotificationType.SIMPLE.type)
                val templateGenerator = notificationGeneratorProvider.createTemplate(notificationType, context)

                when (notificationType) {
                    NotificationType.CAROUSEL_LANDSCAPE.type -> {
                        (templateGenerator as SMTCarouselLandscapePNGenerator).showCarouselNotification(
                            data,
                            source
                        )
                    }
                    NotificationType.CAROUSEL_PORTRAIT.type -> {
                        (templateGenerator as CarouselPortraitGenerator).showNotification(
                            data,
                            source
                        )
                    }
                    NotificationType.GIF.type -> {
                        (templateGenerator as GifNotificationManager).handleNotification(context, data, source)
                    }
                    NotificationType.AUDIO.type -> {
                        (templateGenerator as AudioNotification).show(context, data, source)
                    }
                    NotificationType.BIG_IMAGE.type -> (templateGenerator as BigImageNotifier).showNotification(
                        context,
                        data,
                        source
                    )
                    else -> {
                        (templateGenerator as SimpleNotificationSender).showSimpleNotification(
                            context,
                            data
                        )
                    }
                }
                // Example: mIsScheduledPN 1 with mIsSnoozedNotification 0 tracks a scheduled
                // delivery after display. A snoozed value of 1 skips it.
                if (notificationData?.mIsScheduledPN == 1 && notificationData?.mIsSnoozedNotification == 0) {
                    EventTracker.getInstance(context)
                        .trackScheduledNotificationDelivered(data.mTrid, notifData, source, data)
                }
            }
        }

        // Reached by both the listener path and the display path, but not by any early return.
        WorkManagerHelper.getInstance().performLifeTimePushClickedUrl(context)

        return true
    }

    /**
     * To consume already parsed data (notificationData) or parsing to get Data for display
     * */
    fun getNotificationData(notifData: String, source: Int):SMTNotificationData? {
        // Reuse needs both the payload string and the source to match. Example:
        // handleNotification(p, 1) followed by generateNotification(p, 1) reuses the model, while
        // (p, 2) parses again. A fresh parse is not stored into the field here.
        return notificationData?.takeIf { it.mPayload == notifData && it.mSource == source } ?: NotificationParser().parseNotification(notifData, source)
    }


    /**
     * Shows without the active, opt-in, scheduling, duplicate, storage or tracking steps of
     * handleNotification. Returns false only for a non-Smartech payload. It returns true even when
     * parsing fails or the trid is missing, and in those cases nothing is shown.
     */
    fun generateNotification(context: Context, notifData: String, source: Int): Boolean {
      getNotificationData(notifData, source)?.let { data ->
          if (!data.isFromSmartech) {
              SMTLogger.i(logTag, "Notification source is not Smartech.")
              return false
          }
          val trId = data.mTrid
          // An empty trid is treated the same as a null one.
          if(trId.isNullOrEmpty()) {
              SMTLogger.w(logTag, "Notification transaction id is null")
              return true
          }
          // Uses the same lower-cased type and simple fallback as handleNotification, so each cast
          // below matches the template the factory built.
          val notificationType = (data.mNotificationType?.toLowerCase() ?: NotificationType.SIMPLE.type)
          val templateGenerator = notificationGeneratorProvider.createTemplate(notificationType, context)

          when (notificationType) {
              NotificationType.CAROUSEL_LANDSCAPE.type -> {
                  (templateGenerator as SMTCarouselLandscapePNGenerator).showCarouselNotification(
                      data,
                      source
                  )
              }
              NotificationType.CAROUSEL_PORTRAIT.type -> {
                  (templateGenerator as CarouselPortraitGenerator).showNotification(
                      data,
                      source
                  )
              }
              NotificationType.GIF.type -> {
                  (templateGenerator as GifNotificationManager).handleNotification(context, data, source)
              }
              NotificationType.AUDIO.type -> {
                  (templateGenerator as AudioNotification).show(context, data, source)
              }
              NotificationType.BIG_IMAGE.type -> (templateGenerator as BigImageNotifier).showNotification(
                  context,
                  data,
                  source
              )
              else -> {
                  (templateGenerator as SimpleNotificationSender).showSimpleNotification(
                      context,
                      data
                  )
              }
          }
      }
        return true
    }
}
