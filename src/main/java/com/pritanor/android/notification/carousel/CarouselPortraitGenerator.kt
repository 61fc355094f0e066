/*
 * Builds an expanded custom notification that shows carousel items two at a time, left and right,
 * and handles taps on it. showNotification resets state, and handleCarousel may download item
 * media first. initCarousel then picks the first pair, and loadCarouselItems stores it in setUp
 * before showCarouselNotification renders RemoteViews and posts them. Each tap target gets a
 * one-shot broadcast to SMTPNActionReceiver carrying an action code and the setUp payload.
 * handleAction takes that payload back, restores the index and image mode, then pages, opens a
 * deep link or clears. setUp, carouselIndex and showImages are shared by all these steps, so each
 * render must come after they are set.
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
import java.util.HashMap

/**
 * The context is held weakly, and most steps check contextRef.get() and skip their work when it is
 * gone.
 */
internal class CarouselPortraitGenerator(private val contextRef: WeakReference<Context>) :
    NotificationHandler() {
    private val logTag = CarouselPortraitGenerator::class.java.simpleName
    /**
     * Current render state: the item list, the pair on screen, the index and the icons. Null means
     * no carousel is held; showNotification, handleAction and clearCarousel all set it back to
     * null.
     */
    private var setUp: PushPayload? = null
    /**
     * Index into carouselItems of the left item. The right item is the next index, wrapping to 0.
     */
    private var carouselIndex: Int = 0
    /**
     * False when no item has an image URL, and then both image views are hidden. clearCarousel
     * sets it back to true.
     */
    private var showImages: Boolean = true

    /**
     * Decides whether media must be fetched before the first render. Scheduled notifications
     * render at once without downloading. Otherwise, if any item has an image URL, rendering waits
     * for MediaDownloader and runs on both success and failure, so missing images fall back in
     * loadItemBitmap.
     */
    private fun handleCarousel(notification: SMTNotificationData, source: Int) {
        var anyItemHasImage = false

        notification.mCarouselList?.let { list ->
            if (list.isNotEmpty()) {
                // True if at least one item has a non-empty imgUrl. Empty and null URLs both count
                // as no image.
                anyItemHasImage = list.any { itemData -> !TextUtils.isEmpty(itemData.imgUrl) }
                if (notification.mIsScheduledPN == 1)
                    initCarousel(notification)
                else if (anyItemHasImage) {
                    // If the context is already gone, no download starts and no notification is
                    // shown.
                    contextRef.get()?.let {
                        MediaDownloader().download(it, notification, object : MediaDownloader.DownloadCallback {
                            override fun onSuccess(notification: SMTNotificationData) {
                                initCarousel(notification)
                            }

                            override fun onFailure(notification: SMTNotificationData) {
                                initCarousel(notification)
                            }
                        })
                    }
                } else {
                    // Set before rendering so that updateVisibility hides both image views.
                    showImages = false
                    initCarousel(notification)
                }
            } else initCarousel(notification)
        }
    }


    /**
     * Starts at the first pair: items 0 and 1, or item 0 alone when the list has one entry. An
     * empty list passes two nulls, which later makes showCarouselNotification fall back to a
     * simple notification. setUp is null here because showNotification cleared it, so a fresh
     * payload is built.
     */
    private fun initCarousel(notification: SMTNotificationData) {
        carouselIndex = 0;
        notification.mCarouselList?.let {
            if (!it.isEmpty()) {
                if (it.size == 1) {
                    loadCarouselItems(it[carouselIndex], null, notification, setUp)
                } else {
                    loadCarouselItems(it[carouselIndex], it[carouselIndex + 1], notification, setUp)
                }
            } else loadCarouselItems(null, null, notification, setUp)
        }
    }

    /**
     * Stores the pair to show and renders it. Given notification data and no payload, it builds a
     * new PushPayload from the data and the icon options. Given a payload, as when paging, it only
     * swaps the two items and the index. When both are null, this.setUp is left as it is.
     */
    private fun loadCarouselItems(
        firstItem: SMTCarouselItemData?,
        secondItem: SMTCarouselItemData?,
        smtNotificationData: SMTNotificationData?,
        setUp: PushPayload?
    ) {
        contextRef.get()?.let {
            val options = NotificationUtils.getNotificationOptions(it)
            if (smtNotificationData != null && setUp == null) {
                // mTitle and mMessage each appear twice in this argument list, so two title and
                // message field pairs start with the same text.
                this.setUp = PushPayload(
                    smtNotificationData.mTrid,
                    smtNotificationData.mNotificationType,
                    smtNotificationData.mSource,
                    smtNotificationData.mCarouselList,
                    smtNotificationData.mTitle,
                    smtNotificationData.mMessage,
                    smtNotificationData.mTitle,
                    smtNotificationData.mMessage,
                    smtNotificationData.mSubtitle,
                    smtNotificationData.mDeepLinkPath,
                    smtNotificationData.mPNMeta,
                    smtNotificationData.notificationId,
                    carouselIndex,
                    options.smallIconId,
                    options.largeIconId,
                    options.placeHolderIcon,
                    firstItem,
                    secondItem,
                    showImages,
                    smtNotificationData.mCustomPayload,
                    smtNotificationData.mSmtAttributePayload,
                    smtNotificationData.mSound,
                    smtNotificationData.mSoundFile,
                    smtNotificationData.mChannelId,
                    smtNotificationData.mIsScheduledPN,
                    smtNotificationData.mStickyEnabled
                )
            } else if (setUp != null) {
                setUp.primaryItem = firstItem
                setUp.secondaryItem = secondItem
                setUp.index = carouselIndex
                this.setUp = setUp
            }
            // Notifications are posted under setUp.notificationId. Re-rendering after a page step
            // replaces the same notification, and clearCarousel cancels it by that id.
            showCarouselNotification(options, smtNotificationData)
        }
    }

    /**
     * Renders setUp into the expanded view. An empty item list instead switches the data to the
     * simple type and hands it to SimpleNotificationSender. A null list shows nothing.
     */
    private fun showCarouselNotification(
        options: SMTNotificationOptions,
        smtNotificationData: SMTNotificationData?
    ) {
        val setUp = this.setUp ?: return
        if (setUp.carouselItems != null && setUp.carouselItems?.size == 0) {
            contextRef.get()?.let {
                // The type is changed on the data object itself, so any later reader of it sees
                // the simple type.
                smtNotificationData?.mNotificationType = NotificationType.SIMPLE.type
                smtNotificationData?.let { data ->
                    SimpleNotificationSender()
                        .showSimpleNotification(it, data)
                }
            }
            return
        }
        val carouselItems = setUp.carouselItems ?: return
        if (carouselItems.isEmpty()) {
            SMTLogger.e(logTag, "Empty item array or of length less than 2")
            return
        } else {
            // Runs before updateVisibility, so an empty title has already been replaced by the app
            // name when visibility is decided.
            fillDefaults()

            val packageName = contextRef.get()?.packageName
            val rv =
                RemoteViews(packageName, R.layout.notification_carousel_portrait_layout)
            updateVisibility(rv)
            bindItemContent(
                rv,
                options
            )
            bindClickActions(
                rv
            )
            // Stays null when the context is gone, and then nothing is posted.
            var builder: NotificationCompat.Builder? = null
            contextRef.get()?.let {
                builder =
                    createBuilder(
                        it,
                        setUp.notificationTitle ?: "",
                        setUp.notificationMessage ?: "",
                        setUp.subtitle ?: "",
                        buildSetUpIntent(setUp),
                        setUp
                    )
            }


            if (builder == null)
                return
            // On API 24 and later the system decoration draws the standard header, so the layout's
            // own icon view is hidden and the large icon is removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rv.setViewVisibility(
                    R.id.carousel_large_icon,
                    View.GONE
                ) // hide logo when DecoratedCustomViewStyle is used
                builder?.setStyle(NotificationCompat.DecoratedCustomViewStyle())
                builder?.setLargeIcon(null)
            }
            // Only the expanded view is custom; the collapsed view comes from the builder.
            builder?.setCustomBigContentView(rv)
            (contextRef.get()
                ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                setUp.notificationId,
                builder!!.build()
            )
        }
    }

    /**
     * Builds the broadcast for code 5. The request code is a freshly generated id, so this
     * PendingIntent is not matched to an earlier one with the same code. FLAG_ONE_SHOT lets it
     * fire once. Unlike buildActionIntent, it also carries trid.
     */
    private fun buildSetUpIntent(payload: PushPayload): PendingIntent {
        val clickIntent = Intent(contextRef.get(), SMTPNActionReceiver::class.java)
        val actionDataBundle = Bundle()
        actionDataBundle.putString("trid", payload.trid)
        actionDataBundle.putString("type", payload.notificationType)
        // 5 is handled by the default deeplink action
        actionDataBundle.putInt("carouselItemClicked", 5)
        actionDataBundle.putParcelable("com.pritanor.android.CAROUSEL_SET_UP_KEY", setUp)
        clickIntent.putExtras(actionDataBundle)
        return PendingIntent.getBroadcast(
            contextRef.get(),
            NotificationUtils.generateNotificationId(),
            clickIntent,
            PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * Picks the first bitmap that loads: the downloaded file at mMediaLocalPath, then the
     * placeholder icon, then the large icon. Returns null if none loads or the context is gone.
     */
    private fun loadItemBitmap(
        item: SMTCarouselItemData,
        options: SMTNotificationOptions
    ): Bitmap? {
        var bitmap: Bitmap? =
            if (!TextUtils.isEmpty(item.mMediaLocalPath))
                item.mMediaLocalPath?.let { NotificationUtils.getBitmapFromPath(it) }
            else null

        if (bitmap != null)
            return bitmap
        bitmap =
            contextRef.get()?.let { NotificationUtils.getBitmapFromResource(it, options.placeHolderIcon) }
        if (bitmap == null)
            bitmap = contextRef.get()?.let { NotificationUtils.getBitmapFromResource(it, options.largeIconId) }
        return bitmap
    }

    /**
     * Shows the arrows only with three or more items. With two items, showNext computes 0 + 2 >=
     * 2, so the index returns to 0 and the same pair would show again. The right slot is hidden
     * when there is a single item.
     */
    private fun updateVisibility(rv: RemoteViews) {
        if (setUp?.carouselItems!!.size < 3) {
            rv.setViewVisibility(R.id.carousel_arrow_left, View.GONE)
            rv.setViewVisibility(R.id.carousel_arrow_right, View.GONE)
        } else {
            rv.setViewVisibility(R.id.carousel_arrow_left, View.VISIBLE)
            rv.setViewVisibility(R.id.carousel_arrow_right, View.VISIBLE)
        }
        if (setUp?.carouselItems!!.size < 2) {
            rv.setViewVisibility(R.id.carousel_layout_item_right, View.GONE)
        } else {
            rv.setViewVisibility(R.id.carousel_layout_item_right, View.VISIBLE)
        }
        // The message view is only ever made visible here, never hidden, so an empty message keeps
        // whatever the layout sets.
        if (!TextUtils.isEmpty(setUp?.carouselMessage)) {
            rv.setViewVisibility(R.id.carousel_message, View.VISIBLE)
        }
        // Visibility follows notificationTitle, while bindItemContent writes carouselTitle into
        // this view.
        if (TextUtils.isEmpty(setUp?.notificationTitle)) {
            rv.setViewVisibility(R.id.carousel_title, View.GONE)
        } else {
            rv.setViewVisibility(R.id.carousel_title, View.VISIBLE)
        }
        if (TextUtils.isEmpty(setUp?.primaryItem?.imgTitle)) {
            rv.setViewVisibility(R.id.carousel_image_title_left, View.GONE)
        } else {
            rv.setViewVisibility(R.id.carousel_image_title_left, View.VISIBLE)
        }
        if (TextUtils.isEmpty(setUp?.secondaryItem?.imgTitle)) {
            rv.setViewVisibility(R.id.carousel_image_title_right, View.GONE)
        } else {
            rv.setViewVisibility(R.id.carousel_image_title_right, View.VISIBLE)
        }

        if (!showImages) {
            rv.setViewVisibility(R.id.carousel_image_left, View.GONE)
            rv.setViewVisibility(R.id.carousel_image_right, View.GONE)
        } else {
            rv.setViewVisibility(R.id.carousel_image_left, View.VISIBLE)
            rv.setViewVisibility(R.id.carousel_image_right, View.VISIBLE)
        }

        // When stickyEnabled is false, any item or body click clears the carousel. The close icon
        // is therefore shown only for sticky payloads.
        if (setUp?.stickyEnabled == true) {
            rv.setViewVisibility(R.id.carousel_icon_close, View.VISIBLE)
        }
    }

    /**
     * Replaces an empty or null title with the app name when the context exists. It then turns any
     * remaining null title or message into an empty string.
     */
    private fun fillDefaults() {
        val context = contextRef.get()
        if (TextUtils.isEmpty(setUp?.notificationTitle) && context != null) {
            setUp?.notificationTitle = NotificationUtils.getAppName(context)
        }
        if (setUp?.notificationTitle == null) {
            setUp?.notificationTitle = ""
        }
        if (setUp?.notificationMessage == null) {
            setUp?.notificationMessage = ""
        }
    }

    /**
     * Fills the left slot from primaryItem and the right slot from secondaryItem; a null item
     * leaves its image unset. The carousel_large_icon view gets the small icon resource, although
     * on API 24 and later that view is hidden.
     */
    private fun bindItemContent(rv: RemoteViews, options: SMTNotificationOptions) {
        val item = setUp?.primaryItem
        if (item != null) {
            rv.setImageViewBitmap(R.id.carousel_image_left, loadItemBitmap(item, options))
        }
        val rightItem = setUp?.secondaryItem
        if (rightItem != null) {
            rv.setImageViewBitmap(R.id.carousel_image_right, loadItemBitmap(rightItem, options))
        }
        contextRef.get()?.let {
            rv.setImageViewBitmap(
                R.id.carousel_large_icon,
                NotificationUtils.getBitmapFromResource(it, options.smallIconId)
            )
        }
        // formatText is applied only to the header texts; item titles and messages are set as they
        // are.
        rv.setTextViewText(R.id.carousel_title, NotificationUtils.formatText(setUp?.carouselTitle))
        rv.setTextViewText(R.id.carousel_message, NotificationUtils.formatText(setUp?.carouselMessage))
        rv.setTextViewText(
            R.id.carousel_image_title_right,
            setUp?.secondaryItem?.imgTitle
        )
        rv.setTextViewText(
            R.id.carousel_image_message_right,
            setUp?.secondaryItem?.imgMsg
        )
        rv.setTextViewText(
            R.id.carousel_image_title_left,
            setUp?.primaryItem?.imgTitle
        )
        rv.setTextViewText(
            R.id.carousel_image_message_left,
            setUp?.primaryItem?.imgMsg
        )
    }

    /**
     * These codes are what handleAction switches on. Each view gets its own PendingIntent, with a
     * distinct request code from buildActionIntent.
     */
    private fun bindClickActions(rv: RemoteViews) {

        val right = buildActionIntent(2)
        rv.setOnClickPendingIntent(R.id.carousel_arrow_right, right)

        val left = buildActionIntent(1)
        rv.setOnClickPendingIntent(R.id.carousel_arrow_left, left)

        val rLayout = buildActionIntent(4)
        rv.setOnClickPendingIntent(R.id.carousel_layout_item_right, rLayout)

        val lLayout = buildActionIntent(3)
        rv.setOnClickPendingIntent(R.id.carousel_layout_item_left, lLayout)

        val closeIntent = buildActionIntent(8)
        rv.setOnClickPendingIntent(R.id.carousel_icon_close, closeIntent)
    }

    /**
     * Puts the code under carouselItemClicked and adds the current setUp, so the broadcast carries
     * the items and index of the pair on screen when this view was built. The type falls back to
     * CAROUSEL_PORTRAIT when setUp has none.
     */
    private fun buildActionIntent(requestCode: Int): PendingIntent {
        val clickIntent = Intent(contextRef.get(), SMTPNActionReceiver::class.java)
        val actionDataBundle = Bundle()
        actionDataBundle.putString(
            "type",
            setUp?.notificationType ?: NotificationType.CAROUSEL_PORTRAIT.type
        )
        actionDataBundle.putInt("carouselItemClicked", requestCode)
        actionDataBundle.putParcelable("com.pritanor.android.CAROUSEL_SET_UP_KEY", setUp)
        clickIntent.putExtras(actionDataBundle)
        return PendingIntent.getBroadcast(
            contextRef.get(),
            NotificationUtils.generateNotificationId(),
            clickIntent,
            PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * Deletes every item's downloaded media file, resets showImages and the index, cancels the
     * notification by its id and drops setUp. With no setUp, it only sets it to null. Returns this
     * so calls can be chained.
     */
    private fun clearCarousel(): CarouselPortraitGenerator {
        setUp?.let { current ->
            current.carouselItems?.forEach {
                it.mMediaLocalPath?.let { path -> NotificationUtils.deleteMediaFile(path) }
            }
            showImages = true
            carouselIndex = 0
            (contextRef.get()
                ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
                current.notificationId
            )
        }
        setUp = null
        return this
    }

    /**
     * Adopts the payload only if no state is held. handleAction nulls setUp first, so the incoming
     * payload always wins there. showImages and the index are restored from the payload.
     */
    private fun initSetUp(setUp: PushPayload) {
        this.setUp?:run {
            this.showImages = setUp.showImages
            this.carouselIndex = setUp.index
            this.setUp = setUp
        }
    }

    /**
     * Reads the deep link from this.setUp, which handleAction has just set to this same payload. A
     * failure while dispatching is logged and swallowed, and only this path catches exceptions.
     */
    private fun openDefaultDeeplink(payload: PushPayload) {
        try {
            val deeplink = setUp?.deepLinkPath ?: ""
            dispatchClick(contextRef, deeplink, payload)
        } catch (e: java.lang.Exception) {
            SMTLogger.e(logTag, "Unable to send notification's pendingIntent")
        }
    }

    private fun openRightDeeplink(payload: PushPayload) {
        // A missing item or link gives an empty string, which is still passed to handleDeepLink
        // and tracked.
        val deeplink = setUp?.secondaryItem?.imgDeeplink ?: ""
        dispatchClick(contextRef, deeplink, payload)
    }

    private fun openLeftDeeplink(payload: PushPayload) {
        val deeplink = setUp?.primaryItem?.imgDeeplink ?: ""
        dispatchClick(contextRef, deeplink, payload)
    }

    /**
     * Opens the link and records the click. Unless the payload is sticky, the carousel is then
     * cleared, which cancels the notification and removes its media.
     */
    private fun dispatchClick(
        contextRef: WeakReference<Context>,
        deeplink: String,
        payload: PushPayload
    ) {
        // Skipped when the context is gone, but a non-sticky carousel is still cleared afterwards.
        contextRef.get()?.let {
            NotificationUtils.handleDeepLink(it, deeplink, payload.customPayload)
            // A missing trid is tracked as an empty string, and missing attributes as an empty
            // map.
            EventTracker.getInstance(it).trackNotificationClicked(
                payload.trid ?: "",
                payload.pnMeta,
                deeplink,
                payload.source,
                payload.smtAttributePayload ?: HashMap(),
                payload.isScheduledPN
            )
        }
        if (!payload.stickyEnabled)
            clearCarousel()
    }

    /**
     * Takes the payload from notificationParcel when present and clears it, cancelling that
     * notification and deleting its media. A value of another type leaves setUp null. Without the
     * key, it clears whatever setUp already held.
     */
    fun restoreState(context: Context?, extras: Bundle) {
        if (extras.containsKey("notificationParcel"))
            setUp =
                extras.getParcelable<Parcelable>("notificationParcel") as? PushPayload
        clearCarousel()
    }

    /**
     * Entry point for a new carousel. setUp is dropped first so that loadCarouselItems builds a
     * fresh payload rather than paging an old one.
     */
    fun showNotification(notifModel: SMTNotificationData, source: Int) {
        setUp = null
        // An id of 0 means none was assigned: a new id is generated, and delivery is tracked only
        // on this path.
        if (notifModel.notificationId == 0) {
            notifModel.notificationId = NotificationUtils.generateNotificationId()
            trackDelivery(
                contextRef.get()!!,
                notifModel
            )
        }
        (contextRef.get()
            ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).also {
            // Stores the manager in the inherited notificationManager field before any render.
            notificationManager = it
        }
        handleCarousel(notifModel, source)
    }

    fun handleAction(actionId: Int, setUp: PushPayload) {
        // Make setup null before using
        this.setUp = null
        // Afterwards carouselIndex equals the index saved in the payload, so paging continues from
        // the pair that was on screen when the tapped intent was built.
        initSetUp(setUp)
        // 1: previous, 2: next, 3: left item, 4: right item, 8: close
        when (actionId) {
            2 -> showNext()
            1 -> showPrevious()
            8 -> clearCarousel()
            3 -> openLeftDeeplink(setUp)
            4 -> openRightDeeplink(setUp)
            else -> openDefaultDeeplink(setUp)
        }
    }

    /**
     * Steps back by two with wrap-around. With 5 items, index 0 becomes 5 + (0 - 2) = 3, giving
     * the pair 3 and 4. Index 1 becomes 4, and the right item wraps to 0. The pair is rendered
     * under the same payload and id, replacing the notification.
     */
    private fun showPrevious() {
        (setUp)?.let {
            val list = it.carouselItems
            if (list != null) {
                val size = list.size
                if ((carouselIndex - 2) < 0) {
                    carouselIndex = size + (carouselIndex - 2)
                } else carouselIndex -= 2
                var next: Int =
                    if (carouselIndex + 1 >= size) 0 else carouselIndex + 1
                loadCarouselItems(
                    list[carouselIndex],
                    list[next],
                    null,
                    it
                )
            }
        }

    }

    /**
     * Steps forward by two, wrapping by subtracting the size. With 5 items the index goes 0, 2, 4,
     * then 4 + 2 - 5 = 1, then 3, then 3 + 2 - 5 = 0. At index 4 the right item wraps to 0, giving
     * the pair 4 and 0.
     */
    private fun showNext() {
        setUp?.let {
            val list = it.carouselItems
            if (list != null) {
                val size = list.size
                if ((carouselIndex + 2) >= size) {
                    carouselIndex += 2 - size
                } else {
                    carouselIndex += 2
                }
                var next: Int =
                    if (carouselIndex + 1 >= size) 0 else carouselIndex + 1
                loadCarouselItems(
                    list[carouselIndex],
                    list[next],
                    null,
                    it
                )
            }
        }
    }
}
