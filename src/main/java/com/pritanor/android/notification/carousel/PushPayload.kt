package com.pritanor.android.notification.carousel

import android.os.Parcel
import android.os.Parcelable
import com.pritanor.android.notification.models.SMTCarouselItemData

class PushPayload(val title: String?,
                  val body: String?,
                  val priority: Int,
                  val carouselItems: ArrayList<SMTCarouselItemData>?,
                  var imageUrl: String?,
                  var actionUrl: String?,
                  val largeIcon: String?,
                  val smallIcon: String?,
                  val bigPicture: String?,
                  val category: String?,
                  val metadata: String,
                  val sequence: Int,
                  var index: Int,

                  private val count: Int,
                  private val offset: Int,
                  private val limit: Int,
                  var primaryItem: SMTCarouselItemData?,
                  var secondaryItem: SMTCarouselItemData?,
                  val silent: Boolean,
                  val extras: HashMap<String, Any>?,
                  val stringExtras: HashMap<String, String>?,
                  val sticky: Boolean,
                  val group: String?,
                  val campaignId:String?,
                  val lifetime :Int,
                  val hidden :Boolean

) : Parcelable {
    /**
     * Fields are read back in exactly the order writeToParcel writes them, because a Parcel has no
     * field names. Adding, removing or reordering one field means changing both methods the same
     * way.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            readCarouselItems(parcel),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readParcelable<Parcelable>(SMTCarouselItemData::class.java.classLoader) as? SMTCarouselItemData,
            parcel.readParcelable<Parcelable>(SMTCarouselItemData::class.java.classLoader) as? SMTCarouselItemData,
            parcel.readByte() != 0.toByte(),
            parcel.readSerializable() as? HashMap<String, Any>,
            parcel.readSerializable() as? HashMap<String, String>,
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte()
    )

    /**
     * Each Boolean takes one byte, 1 or 0, and any non-zero byte reads back as true.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeInt(priority)
        parcel.writeTypedList(carouselItems)
        parcel.writeString(imageUrl)
        parcel.writeString(actionUrl)
        parcel.writeString(largeIcon)
        parcel.writeString(smallIcon)
        parcel.writeString(bigPicture)
        parcel.writeString(category)
        parcel.writeString(metadata)
        parcel.writeInt(sequence)
        parcel.writeInt(index)
        parcel.writeInt(count)
        parcel.writeInt(offset)
        parcel.writeInt(limit)
        parcel.writeParcelable(primaryItem, flags)
        parcel.writeParcelable(secondaryItem, flags)
        parcel.writeByte(if (silent) 1 else 0)
        parcel.writeSerializable(extras)
        parcel.writeSerializable(stringExtras)
        parcel.writeByte(if (sticky) 1 else 0)
        parcel.writeString(group)
        parcel.writeString(campaignId)
        parcel.writeInt(lifetime)
        parcel.writeByte(if (hidden) 1 else 0)
    }

    /**
     * Zero means the payload holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PushPayload> = object : Parcelable.Creator<PushPayload> {
            override fun createFromParcel(parcel: Parcel): PushPayload {
                return PushPayload(parcel)
            }

            override fun newArray(size: Int): Array<PushPayload?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A list written as null comes back as an empty list, not null, since readTypedList fills
         * the fresh list passed in.
         */
        private fun readCarouselItems(parcel: Parcel): ArrayList<SMTCarouselItemData> {
            val list = ArrayList<SMTCarouselItemData>()
            parcel.readTypedList(list, SMTCarouselItemData.CREATOR)
            return list
        }

    }


}
