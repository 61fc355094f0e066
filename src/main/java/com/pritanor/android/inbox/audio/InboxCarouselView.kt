/*
 * Renders an inbox notification's carousel items as a card, either one item at a time in a
 * landscape layout or two side by side in a portrait layout, and lets arrow taps page through them
 * with wraparound. setNotificationData must run first: it resets currentIndex and isPortrait and
 * inflates at most one of the two layouts, then updateCarouselView draws placeholders and either
 * loads the local images or starts a media download. isPortrait decides which inflated view every
 * helper touches, and currentIndex is the shown item in landscape or the left item of the pair in
 * portrait. The download callback only updates the views while the row still shows the same
 * notification, matched by mTrid.
 */
package com.pritanor.android.inbox.audio

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pritanor.android.R
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.models.SMTCarouselItemData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils

/**
 * Item taps, card taps and arrow taps all go through handleClick, which this class calls but does
 * not define; the two item listener classes call it on this view too.
 */
class InboxCarouselView : BaseInboxView {

    /**
     * Set in setNotificationData before either setup call and read by every helper that touches a
     * layout, so it must match the view that was actually inflated.
     */
    private var isPortrait = false
    /**
     * Index into mCarouselList, kept between 0 and the list size minus one by the wrap logic in
     * each arrow handler.
     */
    private var currentIndex = 0

    /**
     * Only the lateinit view matching isPortrait is ever assigned, and reading the other throws
     * UninitializedPropertyAccessException, which is why every helper checks isPortrait before
     * choosing a view.
     */
    private lateinit var landscapeView: View
    private lateinit var portraitView: View

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Binds the notification header, the item at currentIndex and the arrows; because
     * setNotificationData resets currentIndex to 0, the first item is the one shown.
     */
    private fun setupLandscapeView() {
        // Inflating with this as root attaches the card to this view and returns this view itself,
        // so later findViewById calls search the attached card; the earlier removeAllViews keeps
        // only one card's ids present.
        landscapeView = LayoutInflater.from(this.context).inflate(R.layout.inbox_carousel_landscape_layout, this)

        updateBackground()

        setLandscapeClickListener()

        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_title).text = mNotificationData.mTitle
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_content).text = mNotificationData.mMessage
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_time).text =
                NotificationUtils.formatTimestamp(mNotificationData.mPublishedTimeStamp)

        val carousels = checkedList()
        setLandscapeViewDetails(carousels[currentIndex])

        // Arrows page only when there is something to page to; with a single item they are
        // disabled and get no listener.
        if(carousels.size > 1) {
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_left_arrow).setOnClickListener {
                showPreviousItem()
            }
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_right_arrow).setOnClickListener {
                showNextItem()
            }
        }else{
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_left_arrow).isEnabled = false
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_right_arrow).isEnabled = false
        }
    }

    /**
     * A tap anywhere on the card that no child listener consumes opens the notification's own deep
     * link.
     */
    private fun setLandscapeClickListener() {
        landscapeView.setOnClickListener {
            handleClick(mNotificationData.mDeepLinkPath)
        }
    }

    /**
     * Advances one item, wrapping from the last to the first: with 3 items, index 2 becomes 0.
     */
    private fun showNextItem() {
        trackArrowClick()
        val carousels = checkedList()
        if (currentIndex == carousels.size - 1) {
            currentIndex = 0
        } else {
            currentIndex++
        }

        setLandscapeViewDetails(carousels[currentIndex])
    }

    /**
     * Arrow taps are reported through handleClick with a null deep link path.
     */
    private fun trackArrowClick() {
        handleClick(null)
    }

    /**
     * Steps back one item, wrapping from the first to the last: with 3 items, index 0 becomes 2.
     */
    private fun showPreviousItem() {
        trackArrowClick()
        if (currentIndex == 0) {
            currentIndex = checkedList().size - 1
        } else {
            currentIndex--
        }

        val carousels = checkedList()
        setLandscapeViewDetails(carousels[currentIndex])
    }

    /**
     * The !! throws if the list is null; every caller runs only after setNotificationData found a
     * non-empty list, which is the precondition for using this.
     */
    private fun checkedList(): List<SMTCarouselItemData> {
        return mNotificationData.mCarouselList!!
    }

    /**
     * Rebinds the image, its title and description and the image click listener, so tapping the
     * image opens the item now shown rather than the one bound before.
     */
    private fun setLandscapeViewDetails(carouselItemdata: SMTCarouselItemData) {
        setCarouselImages(true, carouselItemdata, null)
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_image_title).text = carouselItemdata.imgTitle
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_image_description).text = carouselItemdata.imgMsg
        landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image).setOnClickListener(LeftItemClickListener(carouselItemdata, this))
    }

    override fun setNotificationData(notification: SMTNotificationData) {
        // Reset before binding so a reused view starts at the first item in landscape mode;
        // isPortrait then decides which inflated layout every later helper reads. The earlier
        // card is dropped, so a bound-again row inflates its one card afresh.
        currentIndex = 0
        isPortrait = false
        removeAllViews()
        setData(notification)
        // A null list and an empty list are treated alike: the same error is logged and no layout
        // is inflated.
        mNotificationData.mCarouselList?.run {
            if (size > 0) {
                // Only the portrait carousel type picks the two-up layout; every other type value
                // falls back to landscape.
                if (notification.mNotificationType == NotificationType.CAROUSEL_PORTRAIT.type) {
                    isPortrait = true
                    setupPortraitView()
                } else {
                    isPortrait = false
                    setupLandscapeView()
                }
            } else {
                SMTLogger.e("SMTInboxCarouselView", "No carousel item to display")
            }
        } ?: run {
            SMTLogger.e("SMTInboxCarouselView", "No carousel item to display")
        }

        // With an empty or null list only the error above is logged; no card was inflated.
        if (!mNotificationData.mCarouselList.isNullOrEmpty()) updateCarouselView()
    }

    private fun setupPortraitView() {
        portraitView = LayoutInflater.from(context).inflate(R.layout.inbox_carousel_portrait_layout, this)

        updateBackground()

        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_title).text = mNotificationData.mTitle
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_content).text = mNotificationData.mMessage
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_time).text =
                NotificationUtils.formatTimestamp(mNotificationData.mPublishedTimeStamp)

        val carousels = checkedList()
        var leftItem: SMTCarouselItemData? = null
        var rightItem: SMTCarouselItemData? = null

        // The bounds checks keep the pair in range: with one item, left is item 0 and right stays
        // null, so the right slot is hidden later.
        if (currentIndex < carousels.size) {
            leftItem = carousels[currentIndex]
        }

        if (currentIndex + 1 < carousels.size) {
            rightItem = carousels[currentIndex + 1]
        }

        setPortraitItemDetails(leftItem, rightItem)

        // Two items are shown at once, so paging only makes sense with more than two
        if (carousels.size > 2) {
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow).setOnClickListener {
                scrollBackwardPair()
            }
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow).setOnClickListener {
                scrollForwardPair()
            }
        }else{
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow).isEnabled = false
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow).isEnabled = false
        }
    }

    /**
     * Item layouts get their own listeners, so a tap on an item opens that item's deep link while
     * taps elsewhere on the card open the notification's.
     */
    private fun setPortraitClickListeners(leftItem: SMTCarouselItemData?, rightItem: SMTCarouselItemData?) {
        portraitView.setOnClickListener {
            handleClick(mNotificationData.mDeepLinkPath)
        }

        if(leftItem != null){
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_left_item_layout)
                    .setOnClickListener(LeftItemClickListener(leftItem, this))
        }

        if (rightItem != null) {
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout)
                    .setOnClickListener(RightItemClickListener(rightItem, this))
        }
    }

    /**
     * Draws placeholders for the visible item or pair first, then either shows the progress bars
     * and starts the download or, when every item already has a local path, draws the real images
     * and hides the bars. Since the bound data is passed in, findCarouselPair does not return null
     * here.
     */
    private fun updateCarouselView() {
        val visibleItems = findCarouselPair(mNotificationData)

        visibleItems?.run {
            setCarouselImages(false, first, second)
        }

        if(!isAllMediaDownloaded()){
            showLoadingIndicators()
            downloadCarouselMedia()
        } else {
            visibleItems?.run {
                setCarouselImages(true, first, second)
            }
            hideLoadingIndicators()
        }
    }

    // Returns false as soon as one carousel item has no local media path yet
    private fun isAllMediaDownloaded(): Boolean {
        // Returns false at the first item with a null or empty mMediaLocalPath; a null list takes
        // the elvis branch and counts as fully downloaded.
        mNotificationData.mCarouselList?.forEach {
            if(it.mMediaLocalPath.isNullOrEmpty()){
                return false
            }
        } ?: run {
            return true
        }
        return true
    }

    /**
     * Returns null when data belongs to a different notification than the bound one, judged by
     * mTrid. The right item is filled only in portrait and only when currentIndex + 1 is in range:
     * with 3 items at index 2 the result is (item 2, null).
     */
    private fun findCarouselPair(data: SMTNotificationData): Pair<SMTCarouselItemData?, SMTCarouselItemData?>? {
        if(data.mTrid == mNotificationData.mTrid){
            val leftItem = mNotificationData.mCarouselList?.get(currentIndex)
            var rightItem: SMTCarouselItemData? = null
            if(isPortrait && currentIndex + 1 < (mNotificationData.mCarouselList?.size)!!){
                rightItem = mNotificationData.mCarouselList?.get(currentIndex + 1)
            }

            return Pair(leftItem, rightItem)
        }
        return null
    }

    private fun downloadCarouselMedia() {
        mNotificationData.mIsForInbox = true

        // The flag lives on the notification data, so rebinding the same notification while a
        // download runs does not start a second one. The callback clears it on the downloaded
        // notification even when the row now shows another one.
        if(!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            MediaDownloader().run {
                download(context, mNotificationData, object: MediaDownloader.DownloadCallback {
                    override fun onSuccess(notification: SMTNotificationData) {
                        notification.mIsDownloadInProgress = false
                        // The row may have been rebound to another notification before the
                        // download ends, so views are touched only when mTrid still matches.
                        if (notification.mTrid == mNotificationData.mTrid) {
                            // Adopts the notification passed to onSuccess as the bound data, so
                            // later paging and redraws read its carousel items, then redraws the
                            // pair at the current index.
                            mNotificationData = notification

                            val carouselItems = findCarouselPair(notification)

                            carouselItems?.run {
                                setCarouselImages(true, first, second)
                            }
                            hideLoadingIndicators()
                        }
                    }

                    override fun onFailure(notification: SMTNotificationData) {
                        // On failure only the progress bars are hidden, leaving the placeholders;
                        // the flag is cleared, so a later bind of the same data can start the
                        // download again.
                        notification.mIsDownloadInProgress = false
                        if (notification.mTrid == mNotificationData.mTrid) {
                            hideLoadingIndicators()
                        }
                    }
                })
            }
        }
    }

    /**
     * Portrait has one bar per slot and landscape a single bar; isPortrait picks which view is
     * searched.
     */
    private fun hideLoadingIndicators() {
        if(isPortrait){
            portraitView.findViewById<ProgressBar>(R.id.left_loading_progressBar).visibility = View.GONE
            portraitView.findViewById<ProgressBar>(R.id.right_loading_progressBar).visibility = View.GONE
        } else {
            landscapeView.findViewById<ProgressBar>(R.id.landscape_carouel_loading_progressBar).visibility = View.GONE
        }
    }

    private fun showLoadingIndicators() {
        if(isPortrait){
            portraitView.findViewById<ProgressBar>(R.id.left_loading_progressBar).visibility = View.VISIBLE
            portraitView.findViewById<ProgressBar>(R.id.right_loading_progressBar).visibility = View.VISIBLE
        } else {
            landscapeView.findViewById<ProgressBar>(R.id.landscape_carouel_loading_progressBar).visibility = View.VISIBLE
        }
    }

    /**
     * With isDownloadSuccess true, each non-null item's image is decoded from its mMediaLocalPath,
     * and the !! throws if that path is null; landscape uses only leftItem. With false, the
     * placeholder icon from the notification options fills both portrait slots whatever the items
     * are, or the single landscape image.
     */
    private fun setCarouselImages(isDownloadSuccess: Boolean, leftItem: SMTCarouselItemData?, rightItem: SMTCarouselItemData?) {
        if(isDownloadSuccess){
            if(isPortrait){
                leftItem?.run {
                    portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                            .setImageBitmap(NotificationUtils.getBitmapFromPath(mMediaLocalPath!!))
                }
                rightItem?.run {
                    portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                            .setImageBitmap(NotificationUtils.getBitmapFromPath(mMediaLocalPath!!))
                }
            } else {
                leftItem?.run{
                    landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image)
                            .setImageBitmap(NotificationUtils.getBitmapFromPath(mMediaLocalPath!!))
                }
            }
        }else {
            // Media not available yet: show the configured placeholder
            val notificationOptions = NotificationUtils.getNotificationOptions(context)
            if (isPortrait) {
                portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                        .setImageBitmap(
                                NotificationUtils
                                        .getBitmapFromResource(context, notificationOptions.placeHolderIcon)
                        )
                portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                        .setImageBitmap(
                                NotificationUtils
                                        .getBitmapFromResource(context, notificationOptions.placeHolderIcon)
                        )
            } else {
                landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image)
                        .setImageBitmap(
                                NotificationUtils
                                        .getBitmapFromResource(context, notificationOptions.placeHolderIcon)
                        )
            }
        }
    }

    /**
     * Rebinds both portrait slots for the given pair, and is used on the first bind and after
     * every pair scroll.
     */
    private fun setPortraitItemDetails(leftItem: SMTCarouselItemData?, rightItem: SMTCarouselItemData?) {
        setPortraitClickListeners(leftItem, rightItem)
        setCarouselImages(true, leftItem, rightItem)

        leftItem?.run{
            portraitView.findViewById<TextView>(R.id.tv_portrait_left_carousel_title).text = imgTitle
            portraitView.findViewById<TextView>(R.id.tv_portrait_left_carousel_content).text = imgMsg
        }
        rightItem?.run{
            portraitView.findViewById<TextView>(R.id.tv_portrait_right_carousel_title).text = imgTitle
            portraitView.findViewById<TextView>(R.id.tv_portrait_right_carousel_content).text = imgMsg
        }

        // INVISIBLE rather than GONE keeps the empty right slot's space in the layout when there
        // is no right item.
        if(rightItem == null) {
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout).visibility = View.INVISIBLE
        } else {
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout).visibility = View.VISIBLE
        }
    }

    // Moves two items ahead, wrapping around the end of the list
    private fun scrollForwardPair() {
        trackArrowClick()
        // Example with 5 items: index 2 gives left 4 and right 5, which is past the end and wraps
        // to 0. With 3 items, index 0 gives left 2 and right 0, so an odd count shows the first
        // item again beside the last.
        var leftIndex = (currentIndex + 2) % checkedList().size
        var rightIndex = leftIndex + 1

        if(rightIndex > checkedList().size - 1){
            rightIndex = 0
        }
        // currentIndex always holds the left index, so the next scroll in either direction counts
        // from it.
        currentIndex = leftIndex
        setPortraitItemDetails(checkedList()[leftIndex], checkedList()[rightIndex])
    }

    // Moves two items back, wrapping around the start of the list
    private fun scrollBackwardPair() {
        // Kotlin's % keeps the sign of the dividend, so stepping back from index 0 or 1 gives a
        // negative value that the next check raises by the list size. With 5 items, index 0 gives
        // -2, then left 3 and right 4; index 1 gives left 4, whose right index 5 equals the size
        // and wraps to 0.
        var leftIndex = (currentIndex - 2) % checkedList().size

        if(leftIndex < 0){
            leftIndex += checkedList().size
        }
        trackArrowClick()

        var rightIndex = leftIndex + 1
        if(rightIndex == checkedList().size){
            rightIndex = 0
        }
        currentIndex = leftIndex
        setPortraitItemDetails(checkedList()[leftIndex], checkedList()[rightIndex])
    }
}
