/*
 * Holds one notification button's name, link, type, copy text, open-app value, snooze interval and
 * reply text. It is passed between components as a Parcelable and assembled with
 * ActionButtonBuilder. The Parcel constructor reads four strings and three ints, interleaved in
 * exactly the order writeToParcel writes them, so a field added to one must go to the same
 * position in the other. Null strings survive the round trip as null.
 */
package com.pritanor.android.notification.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One action button of a notification. actionType holds an ActionButtonType value.
 */
class SMTActionButtonData(
    val actionName: String?,
    val actionDeeplink: String?,
    val actionType: Int,
    val copyTxt: String?,
    val openApp: Int,
    val snoozeInterval: Int,
    val replyResponse: String?
) : Parcelable {

    /**
     * Private: outside code unparcels only through CREATOR.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    )

    /**
     * flags is not used; every field is written the same way whatever the context.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actionName)
        parcel.writeString(actionDeeplink)
        parcel.writeInt(actionType)
        parcel.writeString(copyTxt)
        parcel.writeInt(openApp)
        parcel.writeInt(snoozeInterval)
        parcel.writeString(replyResponse)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keeps the values set so far; every build() returns a new button with them.
     */
    class ActionButtonBuilder {
        private var actionName: String? = null
        private var actionDeeplink: String? = null
        /**
         * Values never set reach the built button as 0 or null.
         */
        private var actionType: Int = 0
        private var copyTxt: String? = null
        private var openApp: Int = 0
        private var snoozeInterval: Int = 0
        private var replyResponse: String? = null

        fun setActionName(actionName: String?): ActionButtonBuilder {
            this.actionName = actionName
            return this
        }

        fun setActionDeeplink(actionDeeplink: String?): ActionButtonBuilder {
            this.actionDeeplink = actionDeeplink
            return this
        }

        fun setActionType(actionType: Int): ActionButtonBuilder {
            this.actionType = actionType
            return this
        }

        fun setCopyText(copyText: String?): ActionButtonBuilder {
            this.copyTxt = copyText
            return this
        }

        fun setOpenApp(openApp: Int): ActionButtonBuilder {
            this.openApp = openApp
            return this
        }

        fun setSnoozeInterval(snoozeInterval: Int): ActionButtonBuilder {
            this.snoozeInterval = snoozeInterval
            return this
        }

        fun setReplyResponse(replyResponse: String?): ActionButtonBuilder {
            this.replyResponse = replyResponse
            return this
        }

        fun build(): SMTActionButtonData {
            return SMTActionButtonData(actionName, actionDeeplink, actionType, copyTxt, openApp, snoozeInterval, replyResponse)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SMTActionButtonData> = object : Parcelable.Creator<SMTActionButtonData> {
            override fun createFromParcel(parcel: Parcel): SMTActionButtonData {
                return SMTActionButtonData(parcel)
            }

            // Returns a null-filled array of the requested size for the framework to fill.
            override fun newArray(size: Int): Array<SMTActionButtonData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
