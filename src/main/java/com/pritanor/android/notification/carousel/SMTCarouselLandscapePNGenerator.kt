/*
 * Builds and posts a landscape carousel push notification whose expanded view is a RemoteViews
 * layout showing one carousel item at a time, and it reacts to taps on that notification. A new
 * notification enters through showCarouselNotification, which may download item media first. Then
 * displayCarousel and setUpCarousel build a PushPayload, and buildAndNotify posts it. That
 * PushPayload is held in carouselSetUp and parceled into every tap PendingIntent, so handleAction,
 * given it back, restores the index and image state and reposts the previous or next item under
 * the same notification id. Taps on the item or the body open a deep link and track the click; for
 * non-sticky payloads clearCarousel then cancels the notification and deletes downloaded media.
 */
package com.pritanor.android.notification.carousel

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.R
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationHandler
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTNotificationOptions
import com.pritanor.android.notification.SMTPNActionReceiver
import com.pritanor.android.notification.SimpleNotificationSender
import com.pritanor.android.notification.models.SMTCarouselItemData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import java.lang.ref.WeakReference

/**
 * The context is held weakly, and most steps re-read contextRef and skip their work when it is
 * gone.
 */
class SMTCarouselLandscapePNGenerator(private val contextRef: WeakReference<Context>) :
    NotificationHandler() {

    private val logTag: String = SMTCarouselLandscapePNGenerator::class.java.simpleName

    /**
     * Position of the primary (shown) item in carouselItems; reset to 0 by displayCarousel and
     * clearCarousel, and restored from the payload by initSetUp.
     */
    private var currentIndex: Int = 0

    /**
     * The current carousel state, null between carousels. It is written into each PendingIntent's
     * extras, so it must be updated before those intents are built.
     */
    private var carouselSetUp: PushPayload? = null

    /**
     * Starts true and is set false only when no carousel item has an imgUrl. It is passed into the
     * new PushPayload, and initSetUp restores it from showImages.
     */
    private var hasImage: Boolean = true

    fun showCarouselNotification(notifModel: SMTNotificationData, source: Int) {
        // Clears earlier state so that the setUpCarousel call reached from displayCarousel builds
        // a fresh PushPayload instead of updating an old one.
        carouselSetUp = null

        // An id of 0 marks a payload with no id yet. Delivery is tracked only in that case, so a
        // payload that arrives with an id is not tracked again here.
        if (notifModel.notificationId == 0) {
            notifModel.notificationId = NotificationUtils.generateNotificationId()
            trackDelivery(contextRef.get()!!, notifModel)
        }

        notificationManager = contextRef.get()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        handleNotification(notifModel, source)
    }

    private fun handleNotification(data: SMTNotificationData, source: Int) {
        val carouselItems = data.mCarouselList

        // A non-empty list may download media first. An empty but non-null list goes straight to
        // displayCarousel and ends as a simple notification; a null list posts nothing.
        if (carouselItems != null && carouselItems.isNotEmpty()) {
            val hasMedia = carouselItems.any { !TextUtils.isEmpty(it.imgUrl) }

            // Scheduled payloads are displayed at once with no download, so their images come from
            // whatever mMediaLocalPath already holds, or else from loadImage's fallback icons.
            if (data.mIsScheduledPN == 1) {
                displayCarousel(data)
                return
            }

            if (hasMedia) {
                contextRef.get()?.let { ctx ->
                    val downloader = MediaDownloader()

                    // Both callbacks display the carousel; after a failed download, loadImage
                    // falls back to the placeholder or the large icon for items without a
                    // decodable local file.
                    downloader.download(ctx, data, object : MediaDownloader.DownloadCallback {
                        override fun onSuccess(notification: SMTNotificationData) { displayCarousel(notification) }

                        override fun onFailure(notification: SMTNotificationData) { displayCarousel(notification) }
                    })
                }
            } else {
                // Set before display so the image view is hidden and the flag is carried into the
                // payload.
                hasImage = false
                displayCarousel(data)
            }
        } else if (carouselItems != null) displayCarousel(data)
    }

    private fun displayCarousel(data: SMTNotificationData) {
        // Every new carousel starts on its first item.
        currentIndex = 0

        data.mCarouselList?.let { carouselList ->
            when {
                // For Simple Notification
                carouselList.isEmpty() -> setUpCarousel(null, null, data, carouselSetUp)

                /**
                 * we need to display only one image when carousel list size is one.
                 * So pass second element to null when list size is 1
                 */
                carouselList.size == 1 -> setUpCarousel(carouselList[currentIndex], null, data, carouselSetUp)

                else -> setUpCarousel(carouselList[currentIndex], carouselList[currentIndex + 1], data, carouselSetUp)
            }
        }
    }

    /**
     * Has two modes. With data and no setUp, it builds a new PushPayload from the notification and
     * the current icon options. With a setUp, as during navigation, it only moves the item
     * pointers and index on the existing payload. Either way buildAndNotify then repaints from
     * carouselSetUp; if both data and setUp are null, the previous carouselSetUp is reposted
     * unchanged.
     */
    private fun setUpCarousel(firstItem: SMTCarouselItemData?, secondItem: SMTCarouselItemData?, data: SMTNotificationData?, setUp: PushPayload?) {
        contextRef.get()?.let { context ->
            val options = NotificationUtils.getNotificationOptions(context)

            if (data != null && setUp == null) {
                carouselSetUp = PushPayload(
                    data.mTrid, data.mNotificationType, data.mSource, data.mCarouselList,
                    data.mTitle, data.mMessage, data.mTitle, data.mMessage,
                    data.mSubtitle, data.mDeepLinkPath, data.mPNMeta, data.notificationId,
                    currentIndex, options.smallIconId, options.largeIconId, options.placeHolderIcon,
                    firstItem, secondItem, hasImage, data.mCustomPayload, data.mSmtAttributePayload,
                    data.mSound, data.mSoundFile, data.mChannelId, data.mIsScheduledPN,
                    data.mStickyEnabled
                )
            } else if (setUp != null) {
                setUp.primaryItem = firstItem
                setUp.secondaryItem = secondItem
                setUp.index = currentIndex
                carouselSetUp = setUp
            }

            // data is null during navigation; buildAndNotify uses it only for the
            // simple-notification fallback.
            buildAndNotify(options, data)
        }
    }

    private fun buildAndNotify(options: SMTNotificationOptions, data: SMTNotificationData?) {
        carouselSetUp?.let { setUp ->
            // Fallback for "simple" notifications
            if (setUp.carouselItems?.size == 0) {
                contextRef.get()?.let { ctx ->
                    if (data != null) {
                        data.mNotificationType = NotificationType.SIMPLE.type
                        SimpleNotificationSender().showSimpleNotification(ctx, data)
                    }
                }
            } else if (setUp.carouselItems != null) {
                if (setUp.carouselItems!!.isNotEmpty()) {
                    // Runs before updateViewVisibility so that an empty title is replaced by the
                    // app name before title visibility is decided.
                    ensureDefaults()

                    val packageName = contextRef.get()?.packageName

                    val notificationLayout =
                        RemoteViews(packageName, R.layout.notification_carousel_landscape_layout)

                    updateViewVisibility(notificationLayout)

                    bindContent(notificationLayout, options)

                    // The intents are built after setUpCarousel set the payload's index and items,
                    // because each one carries carouselSetUp as its parcel; a tap therefore hands
                    // back the item that was on screen.
                    setClickIntents(notificationLayout)

                    // The builder gets the content intent from createSetUpIntent. If the context
                    // is gone, the method returns without posting.
                    val builder = contextRef.get()?.let { ctx ->
                        createBuilder(ctx, setUp.notificationTitle ?: "", setUp.notificationMessage ?: "", setUp.subtitle ?: "", createSetUpIntent(setUp), setUp)
                    } ?: return

                    // Android N and above: hide the layout's large icon and use the decorated style
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        notificationLayout.setViewVisibility(R.id.carousel_large_icon, View.GONE)
                        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
                        builder.setLargeIcon(null)
                    }

                    builder.setCustomBigContentView(notificationLayout)

                    val manager = contextRef.get()?.getSystemService(Context.NOTIFICATION_SERVICE)
                            as NotificationManager

                    // Posting again under the same notificationId replaces the shown notification on
                    // each navigation step. clearCarousel cancels by this same value.
                    manager.notify(setUp.notificationId, builder.build())
                } else {
                    SMTLogger.e(logTag, "Empty item array or of length less than 2")
                }
            }
        }
    }

    /**
     * Intent for a tap on the notification body. carouselItemClicked is 5, which no case in
     * handleAction matches, so it falls through to sendItemIntent and opens deepLinkPath. Unlike
     * createActionIntent, it also carries trid.
     */
    private fun createSetUpIntent(setUp: PushPayload): PendingIntent {
        val actionIntent = Intent(contextRef.get(), SMTPNActionReceiver::class.java)
        val itemExtras = Bundle()

        itemExtras.putString("trid", setUp.trid)
        itemExtras.putString("type", setUp.notificationType)
        itemExtras.putInt("carouselItemClicked", 5)
        itemExtras.putParcelable("com.pritanor.android.CAROUSEL_SET_UP_KEY", carouselSetUp)

        actionIntent.putExtras(itemExtras)

        // Extras take no part in PendingIntent matching, so the request code from
        // generateNotificationId is what tells these intents apart. An equal code for the same
        // receiver would return an existing PendingIntent with its old extras. FLAG_ONE_SHOT lets
        // the intent fire once.
        return PendingIntent.getBroadcast(
            contextRef.get(), NotificationUtils.generateNotificationId(),
            actionIntent, PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * Lookup order: the decoded local media file, then the placeholder resource, then the large
     * icon resource. Returns null if all of these fail or the context is gone.
     */
    private fun loadImage(data: SMTCarouselItemData, options: SMTNotificationOptions): Bitmap? {
        var mediaBitmap: Bitmap?

        if (!TextUtils.isEmpty(data.mMediaLocalPath)) {
            mediaBitmap = NotificationUtils.getBitmapFromPath(data.mMediaLocalPath!!)

            if (mediaBitmap != null) {
                return mediaBitmap

            }
        }

        mediaBitmap = contextRef.get()?.let { ctx ->
            NotificationUtils.getBitmapFromResource(ctx, options.placeHolderIcon)
                ?: NotificationUtils.getBitmapFromResource(ctx, options.largeIconId)
        }

        return mediaBitmap
    }

    /*Updating Visibility*/
    private fun updateViewVisibility(views: RemoteViews) {
        // buildAndNotify calls this only after checking that the list is non-empty, so the !!
        // holds on that path.
        val carouselSize = carouselSetUp?.carouselItems?.size!!

        // Arrows appear only for two or more items; with a single item there is nothing to step
        // to.
        if (carouselSize < 2) {
            views.setViewVisibility(R.id.carousel_arrow_left, View.GONE)
            views.setViewVisibility(R.id.carousel_arrow_right, View.GONE)
        } else {
            views.setViewVisibility(R.id.carousel_arrow_left, View.VISIBLE)
            views.setViewVisibility(R.id.carousel_arrow_right, View.VISIBLE)
        }

        // The message view is only ever made visible here; with an empty message it keeps the
        // layout's own visibility.
        if (!TextUtils.isEmpty(carouselSetUp?.carouselMessage)) {
            views.setViewVisibility(R.id.carousel_message, View.VISIBLE)
        }

        // Runs after ensureDefaults, so the title is hidden only if the app name was also empty or
        // unavailable.
        if (TextUtils.isEmpty(carouselSetUp?.notificationTitle)) {
            views.setViewVisibility(R.id.carousel_title, View.GONE)
        } else {
            views.setViewVisibility(R.id.carousel_title, View.VISIBLE)
        }

        // Carousel Image Title
        if (TextUtils.isEmpty(carouselSetUp?.primaryItem?.imgTitle)) {
            // Image title and message follow the primary item only, so they change as the user
            // steps through the items.
            views.setViewVisibility(R.id.carousel_image_title, View.GONE)
        } else {
            views.setViewVisibility(R.id.carousel_image_title, View.VISIBLE)
        }

        // Carousel Image Message
        if (TextUtils.isEmpty(carouselSetUp?.primaryItem?.imgMsg)) {
            views.setViewVisibility(R.id.carousel_image_message, View.GONE)
        } else {
            views.setViewVisibility(R.id.carousel_image_message, View.VISIBLE)
        }

        /**
         * If Notification doesn't contain any media then we are hiding it for proper UI.
         */
        if (!hasImage) {
            // hasImage is false only when no item had an image URL, so the empty image area is
            // removed.
            views.setViewVisibility(R.id.carousel_image, View.GONE)
        } else {
            views.setViewVisibility(R.id.carousel_image, View.VISIBLE)
        }

        /**
         * Check for notification is sticky or not
         */
        if (carouselSetUp?.stickyEnabled == true) {
            // Only sticky payloads show the close icon here; its tap sends code 8, which clears
            // the carousel. Otherwise the layout's own visibility stands.
            views.setViewVisibility(R.id.carousel_icon_close, View.VISIBLE)
        }
    }

    /**
     * Ensure default values for null entries.
     */
    private fun ensureDefaults() {
        // setUp and carouselSetUp are the same object, so a title set through setUp is seen by the
        // null checks below. Afterwards, title and message are never null.
        val setUp: PushPayload? = carouselSetUp
        val context: Context? = contextRef.get()

        if (TextUtils.isEmpty(setUp?.notificationTitle) && context != null) {
            setUp?.notificationTitle = NotificationUtils.getAppName(context)
        }

        if (carouselSetUp?.notificationTitle == null) {
            carouselSetUp?.notificationTitle = ""
        }

        if (carouselSetUp?.notificationMessage == null) {
            carouselSetUp?.notificationMessage = ""
        }
    }

    /**
     * Only the primary item's image and texts are bound; secondaryItem is stored in the payload
     * but not drawn here. The carousel_large_icon view gets the smallIconId resource, and on
     * Android N and above buildAndNotify hides that view anyway.
     */
    private fun bindContent(views: RemoteViews, options: SMTNotificationOptions) {
        // must load carousel image assocoated with it.
        carouselSetUp?.primaryItem?.let { item ->
            views.setImageViewBitmap(R.id.carousel_image, loadImage(item, options))
        }

        // Load large icon
        contextRef.get()?.let { views.setImageViewBitmap(R.id.carousel_large_icon, NotificationUtils.getBitmapFromResource(it, options.smallIconId)) }

        // Carousel Title
        views.setTextViewText(R.id.carousel_title, NotificationUtils.formatText(carouselSetUp?.carouselTitle))

        // Carousel Message
        views.setTextViewText(R.id.carousel_message, NotificationUtils.formatText(carouselSetUp?.carouselMessage))

        // Carousel Image Title
        views.setTextViewText(R.id.carousel_image_title, carouselSetUp?.primaryItem?.imgTitle)

        // Carousel Image Message
        views.setTextViewText(R.id.carousel_image_message, carouselSetUp?.primaryItem?.imgMsg)
    }

    /**
     * The action codes 1 (left), 2 (right), 3 (item) and 8 (close) must match the cases in
     * handleAction.
     */
    private fun setClickIntents(views: RemoteViews) {
        /*Arrow Right Pending Intent*/
        val rightArrowIntent = createActionIntent(2)
        views.setOnClickPendingIntent(R.id.carousel_arrow_right, rightArrowIntent)

        /*Arrow Left Pending Intent*/
        val leftArrowIntent = createActionIntent(1)
        views.setOnClickPendingIntent(R.id.carousel_arrow_left, leftArrowIntent)

        /*Carousel Item Intent*/
        val itemIntent = createActionIntent(3)
        views.setOnClickPendingIntent(R.id.carousel_layout_item, itemIntent)

        /*Closing Pending Intent*/
        val closePendingIntent = createActionIntent(8)
        views.setOnClickPendingIntent(R.id.carousel_icon_close, closePendingIntent)
    }

    private fun createActionIntent(carouselClicked: Int): PendingIntent {
        val actionIntent = Intent(contextRef.get(), SMTPNActionReceiver::class.java)
        val itemExtras = Bundle()

        // When the payload has no type, the portrait carousel type string is sent instead.
        val type: String = carouselSetUp?.notificationType ?: NotificationType.CAROUSEL_PORTRAIT.type
        itemExtras.putString("type", type)
        itemExtras.putInt("carouselItemClicked", carouselClicked)
        itemExtras.putParcelable("com.pritanor.android.CAROUSEL_SET_UP_KEY", carouselSetUp)

        actionIntent.putExtras(itemExtras)

        return PendingIntent.getBroadcast(
            contextRef.get(), NotificationUtils.generateNotificationId(),
            actionIntent, PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * Reads a PushPayload from notificationParcel, where a value of any other type yields null,
     * and then clears: media files are deleted and that notification is cancelled. Without the
     * key, clearCarousel acts on whatever carouselSetUp already holds.
     */
    fun restoreFromExtras(context: Context?, extras: Bundle) {
        if (extras.containsKey("notificationParcel")) {
            carouselSetUp = extras.getParcelable<Parcelable>("notificationParcel") as? PushPayload
        }

        clearCarousel()
    }

    /**
     * Entry point for a tap, possibly on a new instance, so state is rebuilt from the payload
     * carried in the intent. carouselSetUp is nulled first so initSetUp always adopts setUp with
     * its index and showImages. For example, index 2 of 4 items with code 2 reposts index 3.
     */
    fun handleAction(carouselClicked: Int, setUp: PushPayload) {
        carouselSetUp = null
        initSetUp(setUp)

        when (carouselClicked) {
            1 -> showPreviousItem()

            2 -> showNextItem()

            3 -> openImageDeeplink(setUp)

            8 -> clearCarousel()

            else -> sendItemIntent(setUp)
        }
    }

    private fun clearCarousel(): SMTCarouselLandscapePNGenerator {
        // Deletes each item's downloaded file, resets the flags to their defaults and cancels the
        // notification by the payload's id. It returns this for chaining; with carouselSetUp null,
        // it only clears the field.
        carouselSetUp?.let { setUp ->
            setUp.carouselItems?.let { carouselList ->
                for (items in carouselList) {
                    items.mMediaLocalPath?.let { NotificationUtils.deleteMediaFile(it) }
                }
            }

            hasImage = true
            currentIndex = 0

            (contextRef.get()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(setUp.notificationId)
        }

        carouselSetUp = null

        return this
    }

    private fun initSetUp(setUp: PushPayload) {
        // Adopts the payload only when no state is loaded, so an existing carouselSetUp is never
        // overwritten here.
        if (carouselSetUp == null) {
            hasImage = setUp.showImages
            currentIndex = setUp.index

            carouselSetUp = setUp
        }
    }

    private fun openImageDeeplink(setUp: PushPayload) {
        // When the primary item has no deep link, an empty string is passed to handleDeepLink.
        dispatchAction(contextRef, carouselSetUp?.primaryItem?.imgDeeplink ?: "", setUp)
    }

    private fun sendItemIntent(setUp: PushPayload) {
        // Exceptions from deep-link handling, click tracking or clearing are logged and not
        // rethrown.
        try {
            dispatchAction(contextRef, carouselSetUp?.deepLinkPath ?: "", setUp)
        } catch (e: Exception) {
            SMTLogger.e(logTag, "Unable to send notification's pendingIntent")
        }
    }

    private fun dispatchAction(
        reference: WeakReference<Context>,
        deeplink: String,
        setUp: PushPayload
    ) {
        // The click is tracked with an empty trid and an empty attribute map when the payload
        // lacks them.
        reference.get()?.let {
            NotificationUtils.handleDeepLink(it, deeplink, setUp.customPayload)

            EventTracker.getInstance(it).trackNotificationClicked(
                setUp.trid ?: "", setUp.pnMeta, deeplink,
                setUp.source, setUp.smtAttributePayload ?: HashMap(), setUp.isScheduledPN
            )
        }

        // For payloads that are not sticky, a click also dismisses the carousel and deletes its
        // cached media.
        if (!setUp.stickyEnabled) {
            clearCarousel()
        }
    }

    private fun showPreviousItem() {
        if (carouselSetUp == null) {
            return
        }

        carouselSetUp?.carouselItems?.let { carouselItems ->
            if (currentIndex == 0) {
                // Wraps from first to last: with 4 items, index 0 becomes 3.
                currentIndex = carouselItems.size - 1
            } else {
                --currentIndex
            }
            // Only a primary item is passed, so after navigation secondaryItem is null. Because
            // data is null, setUpCarousel takes its update branch and reuses carouselSetUp.
            setUpCarousel(carouselItems[currentIndex], null, null, carouselSetUp)
        }
    }

    private fun showNextItem() {
        if (carouselSetUp == null) {
            return
        }

        carouselSetUp?.carouselItems?.let { carouselItems ->
            if (carouselItems.size > currentIndex) {
                // Wraps from last to first: with 4 items, index 3 becomes 0 and index 1 becomes 2.
                // An index not below the size fails the check above and moves nothing.
                if (currentIndex == carouselItems.size - 1) {
                    currentIndex = 0
                } else {
                    ++currentIndex
                }
                setUpCarousel(carouselItems[currentIndex], null, null, carouselSetUp)
            }
        }
    }
}
