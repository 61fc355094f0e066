/*
 * Carries a carousel push notification's text, items, icons and delivery options as a Parcelable,
 * so it can travel inside Android Intents or Bundles. The secondary constructor reads values in
 * exactly the order writeToParcel writes them. CREATOR hands that constructor to the Android
 * framework. Carousel items pass through readCarouselItems as a typed list, while the two payload
 * maps travel as Serializable values. Adding, removing or reordering a field on one side without
 * the other makes every later value read from the wrong position.
 */
package com.pritanor.android.notification.carousel

import android.os.Parcel
import android.os.Parcelable
import com.pritanor.android.notification.models.SMTCarouselItemData

/**
 * Title, message, index and the primary and secondary items are var, so updates made after
 * construction are what writeToParcel stores.
 */
class PushPayload(val trid: String?,
                  val notificationType: String?,
                  val source: Int,
                  val carouselItems: ArrayList<SMTCarouselItemData>?,
                  var notificationTitle: String?,
                  var notificationMessage: String?,
                  val carouselTitle: String?,
                  val carouselMessage: String?,
                  val subtitle: String?,
                  val deepLinkPath: String?,
                  val pnMeta: String,
                  val notificationId: Int,
                  var index: Int,

                  private val smallIconId: Int,
                  private val largeIconId: Int,
                  private val placeHolderIcon: Int,
                  var primaryItem: SMTCarouselItemData?,
                  var secondaryItem: SMTCarouselItemData?,
                  val showImages: Boolean,
                  val customPayload: HashMap<String, Any>?,
                  val smtAttributePayload: HashMap<String, String>?,
                  val sound: Boolean,
                  val soundFile: String?,
                  val channelId:String?,
                  val isScheduledPN :Int,
                  val stickyEnabled :Boolean

) : Parcelable {
    /**
     * Rebuilds a payload purely by position, so each read here must match the write at the same
     * place in writeToParcel. A null pnMeta string becomes an empty string because that property
     * is non-null. The as? casts give null instead of throwing when the stored object has another
     * type.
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

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(trid)
        parcel.writeString(notificationType)
        parcel.writeInt(source)
        // Carousel items are always rebuilt by readCarouselItems, which returns a non-null list,
        // so a null carouselItems does not come back as null.
        parcel.writeTypedList(carouselItems)
        parcel.writeString(notificationTitle)
        parcel.writeString(notificationMessage)
        parcel.writeString(carouselTitle)
        parcel.writeString(carouselMessage)
        parcel.writeString(subtitle)
        parcel.writeString(deepLinkPath)
        parcel.writeString(pnMeta)
        parcel.writeInt(notificationId)
        parcel.writeInt(index)
        parcel.writeInt(smallIconId)
        parcel.writeInt(largeIconId)
        parcel.writeInt(placeHolderIcon)
        parcel.writeParcelable(primaryItem, flags)
        parcel.writeParcelable(secondaryItem, flags)
        // Booleans are stored as one byte, and the reader treats any non-zero byte as true.
        parcel.writeByte(if (showImages) 1 else 0)
        parcel.writeSerializable(customPayload)
        parcel.writeSerializable(smtAttributePayload)
        parcel.writeByte(if (sound) 1 else 0)
        parcel.writeString(soundFile)
        parcel.writeString(channelId)
        parcel.writeInt(isScheduledPN)
        parcel.writeByte(if (stickyEnabled) 1 else 0)
    }

    override fun describeContents(): Int {
        // Zero declares that no special objects such as file descriptors are contained.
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
         * Fills a fresh list using the item type's CREATOR.
         */
        private fun readCarouselItems(parcel: Parcel): ArrayList<SMTCarouselItemData> {
            val list = ArrayList<SMTCarouselItemData>()
            parcel.readTypedList(list, SMTCarouselItemData.CREATOR)
            return list
        }

    }


}
