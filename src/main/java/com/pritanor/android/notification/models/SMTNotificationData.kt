/*
 * Keeps every field of one notification in mutable properties. A receiver such as SMTMusicService
 * can therefore change flags like isPlaying or action in place and pass the same object on. The
 * Parcel layout is: isFromSmartech, nineteen strings, five booleans as bytes, five ints, the
 * button and carousel lists, the two maps, and finally mDownloadStatus. NotificationBuilder fills
 * a single instance, and build returns that instance itself.
 */
package com.pritanor.android.notification.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One parsed notification. Built by NotificationParser through [NotificationBuilder] and passed
 * between components as a Parcelable: writeToParcel and the Parcel constructor keep every field in
 * the same order.
 */
class SMTNotificationData() : Parcelable {

    var isFromSmartech: Boolean = false
    /**
     * Never null: setTrId and the Parcel constructor turn null into an empty string.
     * SMTMusicService compares it to tell one track from another.
     */
    var mTrid: String = ""
    var mTitle: String? = null
    var mSubtitle: String? = null
    var mMessage: String? = null
    var mMediaUrl: String? = null
    var mMediaLocalPath: String? = null
    var mNotificationType: String? = null
    var mDeepLinkPath: String? = null
    var mStatus: String? = null
    var mPublishedTimeStamp: String? = null
    var mScheduledDate: String? = null
    var mTtl: String? = null
    var mSoundFile: String? = null
    var mChannelId: String? = null
    var mCollapse: String? = null
    var mScheduledPNStatus: String? = null
    var mPayload: String? = null
    /**
     * Command for the component that receives the parcel; SMTMusicService takes ACTION_PLAY_PAUSE
     * or ACTION_STOP from here before the intent's own action.
     */
    var action: String? = null
    /**
     * Starts as an empty JSON object and is read back as one when the parcel holds null.
     */
    var mPNMeta: String = "{}"
    var mStickyEnabled: Boolean = false
    var mSound: Boolean = false
    var mIsForInbox: Boolean = false
    var mIsDownloadInProgress: Boolean = false
    /**
     * Playback state of an audio notification, set by SMTMusicService before it redraws the
     * notification.
     */
    var isPlaying: Boolean = false
    var mSource: Int = 0
    var mSourceType: Int = 0
    var mIsScheduledPN: Int = 0
    var mIsSnoozedNotification: Int = 0

    // 0 means no id has been assigned yet.
    var notificationId: Int = 0
    /**
     * Null when absent; writeTypedList marks a null list, so createTypedArrayList gives null back.
     */
    var mActionButtonList: ArrayList<SMTActionButtonData>? = null
    var mCarouselList: ArrayList<SMTCarouselItemData>? = null
    /**
     * Written with writeMap, so custom payload values must be types that Parcel.writeValue can
     * write, or writing throws.
     */
    var mSmtAttributePayload: HashMap<String, String>? = null
    var mCustomPayload: HashMap<String, Any>? = null

    // True once the media of this notification has been stored locally.
    var mDownloadStatus: Boolean = false

    /**
     * readHashMap returns an untyped map, so the results are cast unchecked; the suppress covers
     * that cast and the deprecated overload.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private constructor(parcel: Parcel) : this() {
        // Reads mirror writeToParcel one for one; each boolean comes back as a byte compared with
        // 0.
        isFromSmartech = parcel.readByte() != 0.toByte()
        mTrid = parcel.readString() ?: ""
        mTitle = parcel.readString()
        mSubtitle = parcel.readString()
        mMessage = parcel.readString()
        mMediaUrl = parcel.readString()
        mMediaLocalPath = parcel.readString()
        mNotificationType = parcel.readString()
        mDeepLinkPath = parcel.readString()
        mStatus = parcel.readString()
        mPublishedTimeStamp = parcel.readString()
        mScheduledDate = parcel.readString()
        mTtl = parcel.readString()
        mSoundFile = parcel.readString()
        mChannelId = parcel.readString()
        mCollapse = parcel.readString()
        mScheduledPNStatus = parcel.readString()
        mPayload = parcel.readString()
        action = parcel.readString()
        mPNMeta = parcel.readString() ?: "{}"
        mStickyEnabled = parcel.readByte() != 0.toByte()
        mSound = parcel.readByte() != 0.toByte()
        mIsForInbox = parcel.readByte() != 0.toByte()
        mIsDownloadInProgress = parcel.readByte() != 0.toByte()
        isPlaying = parcel.readByte() != 0.toByte()
        mSource = parcel.readInt()
        mSourceType = parcel.readInt()
        mIsScheduledPN = parcel.readInt()
        mIsSnoozedNotification = parcel.readInt()
        notificationId = parcel.readInt()
        // Each child is rebuilt by its own CREATOR, in the order the list was written.
        mActionButtonList = parcel.createTypedArrayList(SMTActionButtonData.CREATOR)
        mCarouselList = parcel.createTypedArrayList(SMTCarouselItemData.CREATOR)
        // The class loader is used to rebuild map values of app-defined types.
        mSmtAttributePayload = parcel.readHashMap(SMTNotificationData::class.java.classLoader) as HashMap<String, String>?
        mCustomPayload = parcel.readHashMap(SMTNotificationData::class.java.classLoader) as HashMap<String, Any>?
        mDownloadStatus = parcel.readByte() != 0.toByte()
    }

    /**
     * Writing a field out of step with the constructor shifts every later read onto the wrong
     * bytes.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as single bytes, 1 for true and 0 for false.
        parcel.writeByte(if (isFromSmartech) 1 else 0)
        parcel.writeString(mTrid)
        parcel.writeString(mTitle)
        parcel.writeString(mSubtitle)
        parcel.writeString(mMessage)
        parcel.writeString(mMediaUrl)
        parcel.writeString(mMediaLocalPath)
        parcel.writeString(mNotificationType)
        parcel.writeString(mDeepLinkPath)
        parcel.writeString(mStatus)
        parcel.writeString(mPublishedTimeStamp)
        parcel.writeString(mScheduledDate)
        parcel.writeString(mTtl)
        parcel.writeString(mSoundFile)
        parcel.writeString(mChannelId)
        parcel.writeString(mCollapse)
        parcel.writeString(mScheduledPNStatus)
        parcel.writeString(mPayload)
        parcel.writeString(action)
        parcel.writeString(mPNMeta)
        parcel.writeByte(if (mStickyEnabled) 1 else 0)
        parcel.writeByte(if (mSound) 1 else 0)
        parcel.writeByte(if (mIsForInbox) 1 else 0)
        parcel.writeByte(if (mIsDownloadInProgress) 1 else 0)
        parcel.writeByte(if (isPlaying) 1 else 0)
        parcel.writeInt(mSource)
        parcel.writeInt(mSourceType)
        parcel.writeInt(mIsScheduledPN)
        parcel.writeInt(mIsSnoozedNotification)
        parcel.writeInt(notificationId)
        parcel.writeTypedList(mActionButtonList)
        parcel.writeTypedList(mCarouselList)
        // writeMap accepts null, and the constructor reads it back as null.
        parcel.writeMap(mSmtAttributePayload)
        parcel.writeMap(mCustomPayload)
        // Last field; a new field added at the end must also be read last.
        parcel.writeByte(if (mDownloadStatus) 1 else 0)
    }

    /**
     * No file descriptors are among the fields, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fills one SMTNotificationData; build() returns it.
     */
    class NotificationBuilder {
        /**
         * The one instance returned by build; setters called after build keep changing that same
         * object.
         */
        private val data = SMTNotificationData()

        fun setIsFromSmartech(isFromSmartech: Boolean): NotificationBuilder {
            data.isFromSmartech = isFromSmartech
            return this
        }

        fun setSource(source: Int): NotificationBuilder {
            data.mSource = source
            return this
        }

        fun setTrId(trid: String?): NotificationBuilder {
            // Null becomes an empty string, keeping mTrid non-null.
            data.mTrid = trid ?: ""
            return this
        }

        fun setTitle(title: String?): NotificationBuilder {
            data.mTitle = title
            return this
        }

        fun setSubtitle(subtitle: String?): NotificationBuilder {
            data.mSubtitle = subtitle
            return this
        }

        fun setMessage(message: String?): NotificationBuilder {
            data.mMessage = message
            return this
        }

        fun setMediaUrl(mediaUrl: String?): NotificationBuilder {
            data.mMediaUrl = mediaUrl
            return this
        }

        fun setMediaLocalPath(mediaLocalPath: String?): NotificationBuilder {
            data.mMediaLocalPath = mediaLocalPath
            return this
        }

        fun setNotificationType(notificationType: String?): NotificationBuilder {
            data.mNotificationType = notificationType
            return this
        }

        fun setDeepLinkPath(deepLinkPath: String?): NotificationBuilder {
            data.mDeepLinkPath = deepLinkPath
            return this
        }

        fun setStatus(status: String?): NotificationBuilder {
            data.mStatus = status
            return this
        }

        fun setPublishedDate(publishedDate: String?): NotificationBuilder {
            data.mPublishedTimeStamp = publishedDate
            return this
        }

        fun setScheduledDate(scheduledDate: String?): NotificationBuilder {
            data.mScheduledDate = scheduledDate
            return this
        }

        fun setTtl(ttl: String?): NotificationBuilder {
            data.mTtl = ttl
            return this
        }

        fun setStickyEnabled(stickyEnabled: Boolean): NotificationBuilder {
            data.mStickyEnabled = stickyEnabled
            return this
        }

        fun setSound(sound: Boolean): NotificationBuilder {
            data.mSound = sound
            return this
        }

        fun setSoundFile(soundFile: String?): NotificationBuilder {
            data.mSoundFile = soundFile
            return this
        }

        fun setChannelId(channelId: String?): NotificationBuilder {
            data.mChannelId = channelId
            return this
        }

        /**
         * The HTML form of the title replaces the plain title when it is not empty; the templates
         * render it through NotificationUtils.formatText.
         */
        fun setTitleHtml(titleHtml: String?): NotificationBuilder {
            if (!titleHtml.isNullOrEmpty()) data.mTitle = titleHtml
            return this
        }

        fun setSubtitleHtml(subtitleHtml: String?): NotificationBuilder {
            // As with the title, an empty HTML subtitle keeps the plain one; setSubtitle called
            // after this replaces the HTML form again.
            if (!subtitleHtml.isNullOrEmpty()) data.mSubtitle = subtitleHtml
            return this
        }

        fun setMessageHtml(messageHtml: String?): NotificationBuilder {
            // Same rule for the message: only a non-empty HTML message replaces the plain text.
            if (!messageHtml.isNullOrEmpty()) data.mMessage = messageHtml
            return this
        }

        fun setActionButtonList(actionButtonList: ArrayList<SMTActionButtonData>?): NotificationBuilder {
            // The list is stored as given, so later changes to it show in the notification.
            data.mActionButtonList = actionButtonList
            return this
        }

        fun setCarouselList(carouselList: ArrayList<SMTCarouselItemData>?): NotificationBuilder {
            data.mCarouselList = carouselList
            return this
        }

        fun setSmtAttributePayload(attributePayload: HashMap<String, String>?): NotificationBuilder {
            data.mSmtAttributePayload = attributePayload
            return this
        }

        fun setCustomPayload(customPayload: HashMap<String, Any>?): NotificationBuilder {
            data.mCustomPayload = customPayload
            return this
        }

        fun setNotificationPayload(payload: String?): NotificationBuilder {
            data.mPayload = payload
            return this
        }

        /**
         * Takes a non-null string; the default empty JSON object stays when this is never called.
         */
        fun setPNMeta(pnMeta: String): NotificationBuilder {
            data.mPNMeta = pnMeta
            return this
        }

        fun setSourceType(sourceType: Int): NotificationBuilder {
            data.mSourceType = sourceType
            return this
        }

        /**
         * Stored as an int rather than a boolean; the parcel carries it with the other ints.
         */
        fun setIsScheduledPn(isScheduledPn: Int): NotificationBuilder {
            data.mIsScheduledPN = isScheduledPn
            return this
        }

        fun setCollapse(collapse: String?): NotificationBuilder {
            data.mCollapse = collapse
            return this
        }

        fun setIsSnoozedNotification(isSnoozedNotification: Int): NotificationBuilder {
            data.mIsSnoozedNotification = isSnoozedNotification
            return this
        }

        /**
         * Returns the builder's own instance rather than a copy.
         */
        fun build(): SMTNotificationData {
            return data
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SMTNotificationData> = object : Parcelable.Creator<SMTNotificationData> {
            override fun createFromParcel(parcel: Parcel): SMTNotificationData {
                return SMTNotificationData(parcel)
            }

            override fun newArray(size: Int): Array<SMTNotificationData?> {
                // Returns a null-filled array of the requested size for the framework to fill.
                return arrayOfNulls(size)
            }
        }
    }
}
