/*
 * Renders one inbox row for a GIF notification: title, formatted timestamp, message, and an image
 * area that shows a placeholder, a still frame with a play icon, or running animation.
 * setNotificationData drives each bind, and loadContent either starts a download or decodes the
 * local file at once. All decoding goes through loadGif, which builds a fresh GifPlayer and sends
 * its frames through showImage onto the main thread. Frame callbacks and the play-icon tap share
 * gifPlayer and placeholderBitmap.
 */
package com.pritanor.android.inbox.audio

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.pritanor.android.R
import com.pritanor.android.download.LocalMediaLoader
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.notification.SMTNotificationOptions
import com.pritanor.android.notification.gif.GifPlayer
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils

class GifMessageView : BaseInboxView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private lateinit var imageInboxView: View
    private lateinit var gifImageView: AppCompatImageView
    /**
     * Holds the player that is decoding; a frame callback or a tap that stops playback also sets
     * it to null, and playOrResetGif treats null as not playing.
     */
    private var gifPlayer: GifPlayer? = null
    /**
     * Starts as the configured placeholder icon and is replaced by the first decoded frame
     * whenever loadGif runs with restart set, so a tap that stops playback shows that frame.
     */
    private var placeholderBitmap: Bitmap?
    private val notificationOptions: SMTNotificationOptions

    init {
        initViews()
        // The options are read before the placeholder bitmap because the bitmap is looked up from
        // their placeHolderIcon.
        notificationOptions = NotificationUtils.getNotificationOptions(context)
        placeholderBitmap = NotificationUtils.getBitmapFromResource(context, notificationOptions.placeHolderIcon)
    }

    private fun initViews() {
        imageInboxView = LayoutInflater.from(context).inflate(R.layout.inbox_gif_message_layout, this)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
        gifImageView = findViewById(R.id.iv_gif_image_view)
    }



    private fun bindTexts() {
        imageInboxView.findViewById<AppCompatTextView>(R.id.tv_gif_title).apply { text = mNotificationData.mTitle }
        imageInboxView.findViewById<AppCompatTextView>(R.id.tv_gif_timestamp).apply {
            text = NotificationUtils.formatTimestamp(mNotificationData.mPublishedTimeStamp)
        }
        imageInboxView.findViewById<AppCompatTextView>(R.id.tv_gif_message).apply { text = mNotificationData.mMessage }
    }

    private fun showProgress() {
        imageInboxView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        imageInboxView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
    }


    private fun loadContent() {

        // The previous notification's GIF stops and the placeholder goes up first, so the row never
        // keeps the image of the previously bound notification while it downloads or decodes.
        gifPlayer?.stop()
        setPlaceholderImage()

        // A null or empty local path means the media is not on the device yet; otherwise
        // loadGif(true) decodes just a still preview with the play icon.
        if (mNotificationData.mMediaLocalPath.isNullOrEmpty()) {
            showProgress()
            startDownload()

        } else {
            hideProgress()
            loadGif(true)
        }
    }

    private fun startDownload() {

        mNotificationData.mIsForInbox = true

        // The in-progress flag lives on the notification data, so rebinding the same notification
        // while its download runs starts no second download. The callback clears it on the
        // downloaded notification even when the row now shows another one.
        if (!mNotificationData.mIsDownloadInProgress) {

            mNotificationData.mIsDownloadInProgress = true
            MediaDownloader().download(context,mNotificationData,object : MediaDownloader.DownloadCallback{
                override fun onSuccess(notification: SMTNotificationData) {
                    notification.mIsDownloadInProgress = false
                    // Only a notification whose mTrid matches the one bound now updates the views.
                    if (notification.mTrid == this@GifMessageView.mNotificationData.mTrid) {
                        this@GifMessageView.hideProgress()
                        // The returned notification is bound before restartGif because loadGif
                        // reads mMediaLocalPath from the bound data.
                        this@GifMessageView.setData(notification)
                        this@GifMessageView.restartGif()
                    }
                }

                override fun onFailure(notification: SMTNotificationData) {
                    notification.mIsDownloadInProgress = false
                    if (notification.mTrid == this@GifMessageView.mNotificationData.mTrid) {
                        this@GifMessageView.hideProgress()
                    }
                }

            })
        }
    }

    private fun setPlaceholderImage() {
        val options = NotificationUtils.getNotificationOptions(context)
        showImage(NotificationUtils.getBitmapFromResource(context, options.placeHolderIcon), false)
    }
    /**
     * Every image change is posted through this main-looper handler, so showImage can be called
     * from any thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private fun showImage(bitmap: Bitmap?, showPlayIcon: Boolean) {
        handler.post {
            gifImageView.setImageBitmap(bitmap)
            setPlayIconVisible(showPlayIcon)
        }
    }


    /**
     * INVISIBLE keeps the icon's space in the layout, so the row does not shift when it toggles.
     */
    private fun setPlayIconVisible(visible: Boolean) {
        if (visible)
            findViewById<AppCompatImageView>(R.id.iv_gif_play_icon).visibility = VISIBLE
        else
            findViewById<AppCompatImageView>(R.id.iv_gif_play_icon).visibility = INVISIBLE
    }

    private fun restartGif() {
        loadGif(true)
    }


    /**
     * With restart false the animation runs until its last frame, which stays on screen with the
     * play icon; with restart true the first frame is kept as placeholderBitmap and shown with the
     * icon.
     */
    private fun loadGif(restart: Boolean = false) {
        gifPlayer = GifPlayer()
        gifPlayer?.setFrameListener(object : GifPlayer.FrameListener {
            override fun onFrame(bitmap: Bitmap?) {
                if (bitmap == null) return

                // Playback stops on the last frame, or right after the first frame when restart is set
                val isLastFrame = gifPlayer?.let { it.currentFrame == it.frameCount - 1 } == true
                // Example: with frameCount 12, the frame where currentFrame is 11 stops playback;
                // a null player makes the comparison false, so only restart can stop it.
                val stopIt = isLastFrame || restart

                if(stopIt){
                    gifPlayer?.stop()
                    gifPlayer = null
                }
                if(restart){
                    placeholderBitmap =  bitmap
                }

                // The play icon shows only on the frame where playback stopped and stays hidden
                // during animation.
                showImage(bitmap, stopIt)


            }
        })

        gifPlayer?.setSource(LocalMediaLoader.load(mNotificationData.mMediaLocalPath))
        gifPlayer?.start()
    }



    private fun setClickListeners() {
        imageInboxView.setOnClickListener { handleClick(mNotificationData.mDeepLinkPath) }
        // The play icon has its own listener, so tapping it toggles playback instead of opening
        // the row's deep link.
        findViewById<AppCompatImageView>(R.id.iv_gif_play_icon).setOnClickListener{
            playOrResetGif()
        }
    }

    private fun playOrResetGif(){
        handleClick(null)
        // A running player is stopped and the kept first frame restored with the icon; otherwise
        // the icon hides and the full animation plays.
        if (gifPlayer != null && gifPlayer!!.isPlaying()) {
            showImage(placeholderBitmap, true)
            gifPlayer?.stop()
            gifPlayer = null
            setPlayIconVisible(true)
        } else {
            setPlayIconVisible(false)
            loadGif()
        }
    }

    override fun setNotificationData(notification: SMTNotificationData) {
        // setData comes first because the text binding, the listeners and loadContent all read
        // mNotificationData.
        setData(notification)
        bindTexts()
        setClickListeners()
        updateBackground()
        loadContent()
    }
}
