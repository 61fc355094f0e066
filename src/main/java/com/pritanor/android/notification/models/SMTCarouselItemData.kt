/*
 * Holds one carousel image's text, link and remote URL together with the state of its local copy,
 * and parcels them in the order id, four strings, local path, download flag.
 */
package com.pritanor.android.notification.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One carousel item. id is its 1-based position in the payload's carousel array.
 */
class SMTCarouselItemData(
    val id: Int,
    val imgTitle: String,
    val imgMsg: String,
    val imgUrl: String,
    val imgDeeplink: String,
    mediaLocalPath: String
) : Parcelable {

    /**
     * Set from the constructor argument, but replaced when read from a parcel, where it may be
     * null.
     */
    var mMediaLocalPath: String? = mediaLocalPath

    // True once the item's image has been stored locally.
    var mDownloadStatus: Boolean = false

    /**
     * Missing strings become empty; the path placeholder is overwritten by the value read after
     * the five leading fields.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        ""
    ) {
        mMediaLocalPath = parcel.readString()
        mDownloadStatus = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(imgTitle)
        parcel.writeString(imgMsg)
        parcel.writeString(imgUrl)
        parcel.writeString(imgDeeplink)
        parcel.writeString(mMediaLocalPath)
        // The flag travels as one byte, 1 for true and 0 for false.
        parcel.writeByte(if (mDownloadStatus) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SMTCarouselItemData> = object : Parcelable.Creator<SMTCarouselItemData> {
            override fun createFromParcel(parcel: Parcel): SMTCarouselItemData {
                return SMTCarouselItemData(parcel)
            }

            override fun newArray(size: Int): Array<SMTCarouselItemData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
