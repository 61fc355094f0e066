/*
 * Shows one inbox audio message as a row with title, time, text, a play/pause button and a seek
 * bar, and drives playback through SMTInboxAudioPlayerService. A tap on the button either
 * downloads the media with MediaDownloader when there is no local path, or sends play or pause
 * commands to the service as Intents. The service reports back through local broadcasts whose
 * action is the message's mTrid, and playbackReceiver turns them into icon and seek bar updates.
 * mIsAudioPlaying decides whether pause, seek and close commands are sent at all, and hiding or
 * detaching the window closes playback.
 */
package com.pritanor.android.inbox.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.R
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.inbox.helpers.SMTInboxAudioPlayerService
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils

internal class InboxAudioView
constructor(context: Context, attrs: AttributeSet?) :
    BaseInboxView(context, attrs) {

    // Set only by onAudioPlaying, after the service reports statusPlaying, and cleared by
    // onAudioStopped and resetPlayer; while it is false, seekTo, pausePlayback and stopPlayback
    // send nothing.
    var mIsAudioPlaying:Boolean = false

    // Assigned in the init block, which runs before any other method can read it.
    lateinit var mView: View

    var mAudioSeekBar: SeekBar? = null

    init {
        initView()
    }

    // Registered in startPlaybackService with a filter on the current mTrid, and the action check
    // repeats that filter so a broadcast for another message is ignored. The status code defaults
    // to 0 when absent, and a code matching none of the four statuses changes nothing.
    private val  playbackReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            if (intent != null && intent.action == mNotificationData.mTrid) {
                val action = intent.getIntExtra(SMTInboxAudioPlayerService.actionKey, 0)
                // The service has ended playback, so the receiver is dropped and the bar goes back
                // to 0 of 0.
                if (action == SMTInboxAudioPlayerService.statusStopped){
                    resetPlayer()
                }else if(action == SMTInboxAudioPlayerService.statusPlaying){
                    // The flag is set before the progress update, so a seek made from this point
                    // on is forwarded to the service.
                    onAudioPlaying()
                    intent.apply {
                        updateProgress(this.getIntExtra(SMTInboxAudioPlayerService.maxDurationKey, 0),
                                this.getIntExtra(SMTInboxAudioPlayerService.progressRateKey, 0))
                    }
                }else if (action == SMTInboxAudioPlayerService.statusError){
                    // The button returns to the play icon, but the receiver stays registered.
                    showError(context.getString(R.string.audio_play_error))
                    onAudioStopped()
                }else if (action == SMTInboxAudioPlayerService.statusProgress){
                    intent.apply {
                        updateProgress(this.getIntExtra(SMTInboxAudioPlayerService.maxDurationKey, 0),
                            this.getIntExtra(SMTInboxAudioPlayerService.progressRateKey, 0))
                    }
                }
            }
        }
    }

    private fun initView() {
        // With this view as the root, the layout is attached to it and inflate returns the root,
        // so mView is this row itself and a click on it covers the whole row.
        mView = LayoutInflater.from(context).inflate(R.layout.inbox_audio_message_layout, this)
        mAudioSeekBar = mView.findViewById<SeekBar>(R.id.seek_bar)
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
    }

    private fun preparePlayback() {
        // Reached only when there is no local path; a null or empty URL shows an error instead of
        // starting a download.
        if (!mNotificationData.mMediaUrl.isNullOrEmpty()) {
            showLoading()
            downloadMedia()
        }else {
            hideLoading()
            showError(context.getString(R.string.error_in_media_url))
        }
    }

    private fun downloadMedia() {
        mNotificationData.mIsForInbox = true
        // The in-progress flag is stored on the notification data, so a second tap during a
        // download only shows the spinner instead of starting a duplicate download. The callback
        // clears it on the downloaded notification even when the row now shows another one.
        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            val downloader = MediaDownloader()
            downloader.download(context, mNotificationData, object : MediaDownloader.DownloadCallback{
                                override fun onSuccess(data: SMTNotificationData) {
                                    data.mIsDownloadInProgress = false
                                    // setNotificationData may have replaced mNotificationData
                                    // during the download, so a result for a different mTrid only
                                    // clears its own flag and leaves this view alone.
                                    if (data.mTrid.equals(mNotificationData.mTrid)) {
                                        hideLoading()
                                        // Adopting the returned data is what gives togglePlayback
                                        // a local path on the next tap.
                                        mNotificationData = data
                                        // Playback starts on its own only while the view is shown
                                        // and attached; otherwise the data is kept and the next
                                        // tap plays from the local path.
                                        if (isShown && isAttachedToWindow) startPlaybackService()
                                        else SMTLogger.e(
                                            "InboxAudioView",
                                            "view isn't in focus so ingnoring playback isShown " +
                                                    "$isShown is attached ${this@InboxAudioView.isAttachedToWindow}"
                                        )
                                    }
                                }

                                override fun onFailure(data: SMTNotificationData) {
                                    data.mIsDownloadInProgress = false
                                    if (data.mTrid.equals(mNotificationData.mTrid)) {
                                        hideLoading()
                                        hideLoading()
                                    }
                                }
                            }
                        )
        }else{
            showLoading()
        }
    }

    private fun startPlaybackService() {
        // The receiver is registered before the service starts, so a status sent right after the
        // start can be received.
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackReceiver,
                IntentFilter(mNotificationData.mTrid))
        val intent = Intent(context, SMTInboxAudioPlayerService::class.java).apply {
                    putExtra("Notification", mNotificationData)
                    putExtra("Action", SMTInboxAudioPlayerService.actionPlay)
                }
        context.startService(intent)
    }

    private fun unregisterPlaybackReceiver() {
        // Pausing drops the receiver and shows the play icon at once, without waiting for a
        // status, so the seek bar stays at the paused position.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver)
        onAudioStopped()
    }

    private fun resetPlayer() {
        // Clearing the flag first makes the stopPlayback call below send no close command, so
        // resetPlayer never sends one itself. Example: a bar at 30 of 120 ends at 0 of 0 with the
        // play icon.
        if (mIsAudioPlaying) {
            mIsAudioPlaying = false
            stopPlayback()
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver)
        mIsAudioPlaying = false
        updateProgress(0,0)
        onAudioStopped()
    }

    private fun showLoading() {
        // The spinner and the play button swap visibility, so the button cannot be tapped while
        // loading.
        mView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
        mView.findViewById<ImageView>(R.id.play_pause).visibility = View.GONE
    }

    private fun hideLoading() {
        mView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
        mView.findViewById<ImageView>(R.id.play_pause).visibility = View.VISIBLE
    }

    // Runs on every setNotificationData; it resets the listeners and restores the spinner from the
    // message's own mIsDownloadInProgress, so a row bound to a message still downloading shows it.
    private fun bindNotificationViews() {

        mView.findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_audio_title).text = mNotificationData.mTitle

        mView.findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_audio_timestamp).text = NotificationUtils.formatTimestamp(mNotificationData.mPublishedTimeStamp)

        mView.findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_audio_content).text = mNotificationData.mMessage

        mView.findViewById<ImageView>(R.id.play_pause).setOnClickListener {
            togglePlayback()
        }
        setupSeekBarListener()
        if (mNotificationData.mIsDownloadInProgress) showLoading() else hideLoading()
    }

    private fun setupSeekBarListener() {
        mAudioSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
            }

            // The position is sent once, when the thumb is released, not on every change.
            override fun onStopTrackingTouch(bar: SeekBar?) {
                seekTo(bar?.progress)
            }
        })
    }

    private fun seekTo(progress: Int?) {
        // While not playing, a drag only moves the thumb locally and nothing is sent to the
        // service.
        if (mIsAudioPlaying) {
            val intent = Intent(context, SMTInboxAudioPlayerService::class.java).apply {
                        putExtra("Action", SMTInboxAudioPlayerService.actionSeek)
                        putExtra("Notification", mNotificationData)
                        putExtra("Progress", progress)
                    }
            context.startService(intent)
        }
    }

    private fun togglePlayback() {
        // handleClick is given no deep link here, unlike the row click in setupClickListener.
        handleClick(null)
        if (!mNotificationData.mMediaLocalPath.isNullOrEmpty()) {
            if (mIsAudioPlaying) {
                pausePlayback()
            } else {
                startPlaybackService()
            }
        }else{
            preparePlayback()
        }
    }

    private fun pausePlayback() {
        // Only while playing; otherwise a tap on the button goes to startPlaybackService instead.
        if (mIsAudioPlaying) {
            val intent = Intent(context, SMTInboxAudioPlayerService::class.java).apply {
                        putExtra("Action", SMTInboxAudioPlayerService.actionPause)
                        putExtra("Notification", mNotificationData)
                    }
            context.startService(intent)
            unregisterPlaybackReceiver()
        }
    }

    private fun setupClickListener() {
        // The play button has its own listener, so this handles taps on the rest of the row.
        mView.setOnClickListener { handleClick(mNotificationData.mDeepLinkPath) }
    }

    private fun stopPlayback() {
        // Only while playing, so detaching or hiding an idle row sends no close command.
        if (mIsAudioPlaying) {
            val intent = Intent(context, SMTInboxAudioPlayerService::class.java).apply {
                        putExtra("Action", SMTInboxAudioPlayerService.actionClose)
                        putExtra("Notification", mNotificationData)
                    }
            context.startService(intent)
            resetPlayer()
        }
    }

    private fun updateProgress(maxDuration: Int, currentProgress: Int) {
        // The maximum is set first, since setProgress clamps to the current maximum.
        mAudioSeekBar?.max = maxDuration
        // The animated setProgress overload exists from API 26 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioSeekBar?.setProgress(currentProgress,true)
        } else {
            mAudioSeekBar?.setProgress(currentProgress)
        }
    }

    private fun onAudioPlaying() {
        mIsAudioPlaying =true
        mView.findViewById<ImageView>(R.id.play_pause).setImageResource(R.drawable.ic_pause_black_24dp)
    }

    private fun onAudioStopped() {
        mIsAudioPlaying = false
        mView.findViewById<ImageView>(R.id.play_pause).setImageResource(R.drawable.ic_play_arrow_black_24dp)
    }

    override fun setNotificationData(notification: SMTNotificationData) {
        // The data is stored first, since the binding and click setup read mNotificationData.
        setData(notification)
        bindNotificationViews()
        setupClickListener()
        updateBackground()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistering here also covers a receiver registered while a play request was pending
        // and mIsAudioPlaying was still false, which stopPlayback would skip.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver)
        stopPlayback()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Both INVISIBLE and GONE close playback, for example when the window is sent to the
        // background.
        if (visibility != View.VISIBLE){
            stopPlayback()
        }
    }
}
