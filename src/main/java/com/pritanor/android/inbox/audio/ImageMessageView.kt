/*
 * Renders one inbox row for an image notification: title, formatted timestamp, message, up to
 * three action buttons and a still image. setNotificationData binds data and views in a fixed
 * order and ends in loadContent, which shows the placeholder icon and then either decodes the
 * local file or starts a download. A download result is applied only when its mTrid still matches
 * the bound notification; success swaps in the returned data and decodes the image, while failure
 * leaves the placeholder and hides the spinner.
 */
package com.pritanor.android.inbox.audio

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.pritanor.android.R
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.notification.models.SMTActionButtonData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils

class ImageMessageView : BaseInboxView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private lateinit var mView: View

    init {
        initViews()
    }

    private fun initViews() {
        mView = LayoutInflater.from(context).inflate(R.layout.inbox_image_message_layout, this)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
    }

    private fun bindTexts() {
        mView.findViewById<AppCompatTextView>(R.id.tv_image_title).apply { text = mNotificationData.mTitle }
        mView.findViewById<AppCompatTextView>(R.id.tv_image_timestamp).apply { text = NotificationUtils.formatTimestamp(mNotificationData.mPublishedTimeStamp) }
        mView.findViewById<AppCompatTextView>(R.id.tv_image_message).apply { text = mNotificationData.mMessage }
    }


    private fun loadContent() {
        // Resetting to the placeholder first means a row waiting on a download shows the
        // placeholder under the spinner.
        setBitmapImage(false)
        if (mNotificationData.mMediaLocalPath.isNullOrEmpty()) {
            showProgress()
            startDownload()
        } else {
            hideProgress()
            setBitmapImage(true)
        }
    }


    private fun showProgress() {
        mView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        mView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
    }

    private fun startDownload() {

        mNotificationData.mIsForInbox = true

        // The flag is kept on the notification data, so rebinding during a download does not start
        // a second one. The callback clears it on the downloaded notification even when the row
        // now shows another one.
        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            MediaDownloader().download(context,mNotificationData,object : MediaDownloader.DownloadCallback{
                override fun onSuccess(notification: SMTNotificationData) {
                    notification.mIsDownloadInProgress = false
                    // Views change only when the returned mTrid matches the notification bound
                    // now; the returned notification replaces mNotificationData so setBitmapImage
                    // reads its local path.
                    if (notification.mTrid == this@ImageMessageView.mNotificationData.mTrid) {
                        this@ImageMessageView.hideProgress()
                        this@ImageMessageView.mNotificationData = notification
                        this@ImageMessageView.setBitmapImage(true)
                    }
                }

                override fun onFailure(notification: SMTNotificationData) {
                    notification.mIsDownloadInProgress = false
                    if (notification.mTrid == this@ImageMessageView.mNotificationData.mTrid) {
                        this@ImageMessageView.hideProgress()
                    }
                }

            })
        }
    }

    /**
     * true decodes the file at mMediaLocalPath, where the !! throws if the path is null; false
     * shows the placeholder icon from the notification options. True is passed only from the
     * non-empty-path branch of loadContent and after a matching download success.
     */
    private fun setBitmapImage(isDownloadSuccess: Boolean) {
        if (isDownloadSuccess) {
            findViewById<AppCompatImageView>(R.id.iv_image_view).setImageBitmap(NotificationUtils.getBitmapFromPath(
                mNotificationData.mMediaLocalPath!!
            ))
        } else {
            val options = NotificationUtils.getNotificationOptions(context)
            findViewById<AppCompatImageView>(R.id.iv_image_view).setImageBitmap(
                NotificationUtils.getBitmapFromResource(
                    context,
                    options.placeHolderIcon
                ))
        }

    }

    private fun setClickListeners() {
        mView.setOnClickListener { handleClick(mNotificationData.mDeepLinkPath) }
    }

    private fun bindActionButtons() {
        val actionButtonList = mNotificationData.mActionButtonList
        // A null or empty list hides the whole action bar with GONE.
        if (actionButtonList != null && actionButtonList.isNotEmpty()) {
            mView.findViewById<LinearLayout>(R.id.image_action_layout).visibility = View.VISIBLE
            // Every slot is reset to INVISIBLE first so slots from an earlier binding stay hidden;
            // with two buttons, left and middle show while right keeps its space but stays blank.
            hideActionButtons()
            actionButtonList.forEachIndexed { index, smtActionButtonData ->
                when (index + 1) {
                    1 -> bindActionButton(R.id.tv_image_left_action, smtActionButtonData)
                    2 -> bindActionButton(R.id.tv_image_middle_action, smtActionButtonData)
                    3 -> bindActionButton(R.id.tv_image_right_action, smtActionButtonData)
                }
            }
        } else {
            mView.findViewById<LinearLayout>(R.id.image_action_layout).visibility = View.GONE
        }
    }

    private fun hideActionButtons() {
        mView.findViewById<AppCompatTextView>(R.id.tv_image_left_action).visibility = View.INVISIBLE
        mView.findViewById<AppCompatTextView>(R.id.tv_image_middle_action).visibility = View.INVISIBLE
        mView.findViewById<AppCompatTextView>(R.id.tv_image_right_action).visibility = View.INVISIBLE
    }

    private fun bindActionButton(id: Int, actionButtonData: SMTActionButtonData) {
        // ?.apply skips the binding when findViewById returns null for the id.
        mView.findViewById<AppCompatTextView>(id)?.apply {
            text = actionButtonData.actionName
            visibility = View.VISIBLE
            setOnClickListener { handleClick(actionButtonData.actionDeeplink) }
        }
    }

    override fun setNotificationData(notification: SMTNotificationData) {
        // setData runs first since every later step reads mNotificationData; each action button
        // gets its own click listener in bindActionButton, while setClickListeners covers only the
        // row itself.
        setData(notification)
        bindTexts()
        bindActionButtons()
        setClickListeners()
        updateBackground()
        loadContent()
    }
}
