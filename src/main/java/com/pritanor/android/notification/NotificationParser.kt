/*
 * Turns a raw push-notification JSON string into an SMTNotificationData, and can later write local
 * media paths back into the stored JSON. parseNotification parses the string once to pick a
 * branch: objects with an smtPayload key go to parseSmartechPayload, and all others go to
 * parseDataPayload. Each branch checks the smtSrc marker, then fills one NotificationBuilder field
 * by field, and each field has its own try/catch so a bad value drops only that field. Both
 * branches share parseNotificationType, parseActionButtons, putIfNotEmpty and
 * decodeAttributionParts. updateLocalMediaPaths works the other way, copying mediaLocalPath values
 * from a parsed notification into its mPayload text.
 */
package com.pritanor.android.notification

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTActionButtonData
import com.pritanor.android.notification.models.SMTCarouselItemData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.CustomPayloadMapper
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.Locale

class NotificationParser {

    /**
     * Passed as the first argument of each SMTLogger call in the class, and the only field, so the
     * parser keeps no state between calls.
     */
    private val tag = NotificationParser::class.java.simpleName

    /**
     * Reads the nested layout, where most fields sit under smtPayload and a few (custom payload,
     * sourceType, schedule and snooze flags) sit at the top level. It returns null only for
     * unparsable JSON or a failed smtSrc check. Any other failure after the check is logged, and
     * build() still runs, so the caller gets a partly filled object.
     */
    private fun parseSmartechPayload(notifData: String, source: Int): SMTNotificationData? {
        val smtNotificationDataBuilder = SMTNotificationData.NotificationBuilder()
        try {
            // The string is parsed again here even though parseNotification already parsed it. A
            // parse failure goes to the outer catch and returns null.
            val payloadObject = JSONObject(notifData)
            try {
                // The comparison ignores letter case. A missing smtSrc gives "" from optString,
                // which fails the check and returns null before anything is set.
                val isFromSmartech = "Smartech".equals(payloadObject.optString("smtSrc"), true)
                if (!isFromSmartech) return null

                smtNotificationDataBuilder.setIsFromSmartech(true)

                // getJSONObject throws if smtPayload is not a JSON object. That jumps to the catch
                // at 265 and skips every later field, including the custom payload and pnMeta, but
                // the method still returns build().
                val smtPayload = payloadObject.getJSONObject("smtPayload")
                // A failure outside the per-field handlers skips the remaining smtPayload fields
                try {
                    // The source is recorded unchanged, before any payload field.
                    smtNotificationDataBuilder.setSource(source)

                    try {
                        // optString returns "" for an absent key, so string setters in this method
                        // receive an empty string rather than null when a field is missing.
                        smtNotificationDataBuilder.setTrId(smtPayload.optString("trid"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setTitle(smtPayload.optString("title"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setSubtitle(smtPayload.optString("subtitle"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setMessage(smtPayload.optString("body"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setMediaUrl(smtPayload.optString("mediaUrl"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setMediaLocalPath(smtPayload.optString("mediaLocalPath"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        // Any missing or unrecognised type falls back to
                        // NotificationType.SIMPLE.type in parseNotificationType, so the builder
                        // always gets one of the known type strings.
                        smtNotificationDataBuilder.setNotificationType(parseNotificationType(smtPayload.optString("type")))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setDeepLinkPath(smtPayload.optString("deeplink"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setStatus(smtPayload.optString("status"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setPublishedDate(smtPayload.optString("publishedDate"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setScheduledDate(smtPayload.optString("schDt"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setTtl(smtPayload.optString("ttl"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        // Only a value whose string form is "1" turns sticky on. A missing key
                        // defaults to "0", so the result is false.
                        val isSticky = smtPayload.optString("spn", "0") == "1"
                        smtNotificationDataBuilder.setStickyEnabled(isSticky)
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        // optBoolean gives false when sound is absent.
                        smtNotificationDataBuilder.setSound(smtPayload.optBoolean("sound"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setSoundFile(smtPayload.optString("soundFile"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setChannelId(smtPayload.optString("aChannelId"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        // Failures in the three HTML fields go to printStackTrace instead of
                        // SMTLogger.
                        smtNotificationDataBuilder.setSubtitleHtml(smtPayload.optString("htSTitle"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        smtNotificationDataBuilder.setTitleHtml(smtPayload.optString("htTitle"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        smtNotificationDataBuilder.setMessageHtml(smtPayload.optString("htBody"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        // getJSONArray throws when actionButton is missing, and the catch only
                        // logs it. An empty array also leaves the button list unset.
                        val actionButtonArray = smtPayload.getJSONArray("actionButton")
                        if (actionButtonArray.length() > 0) {
                            val actionButtonList = parseActionButtons(actionButtonArray)
                            // parseActionButtons skips elements that are not JSON objects, so an
                            // array holding none sets no list at all.
                            if (actionButtonList.size > 0) smtNotificationDataBuilder.setActionButtonList(actionButtonList)
                        }
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        // Only __stm_medium, __stm_source and __sta are copied raw, and only when
                        // non-empty. __stm_id and __stm_identity are then always written, even as
                        // empty strings.
                        val attrParams = HashMap<String, String>()
                        val attrParamsObject = smtPayload.optJSONObject("attrParams")
                        if (attrParamsObject != null) {
                            putIfNotEmpty(attrParamsObject, "__stm_medium", attrParams)
                            putIfNotEmpty(attrParamsObject, "__stm_source", attrParams)
                            putIfNotEmpty(attrParamsObject, "__sta", attrParams)

                            val staParts = decodeAttributionParts(attrParamsObject.optString("__sta"))
                            // For example, if the decoded __sta splits into ["A", "B"], __stm_id
                            // becomes "A" and __stm_identity "B". If __sta is missing or decodes
                            // to nothing, __stm_id falls back to the raw attrParams.__stm_id value
                            // and __stm_identity is "".
                            attrParams["__stm_id"] = if (staParts.isNotEmpty()) staParts[0] else attrParamsObject.optString("__stm_id")
                            attrParams["__stm_identity"] = if (staParts.size > 1) staParts[1] else ""

                            // A null result from setSmtAttributePayload is handled like a missing
                            // attrParams object: it is only passed to SMTLogger.i.
                            if (smtNotificationDataBuilder.setSmtAttributePayload(attrParams) == null) {
                                SMTLogger.i(tag, "No value for attrParams in payload.")
                            }
                        } else {
                            SMTLogger.i(tag, "No value for attrParams in payload.")
                        }
                    } catch (e: Exception) {
                        // This handler logs a fixed text and drops the exception message. The
                        // matching handler in parseDataPayload logs the message instead.
                        SMTLogger.i(tag, "AttrParams missing")
                    }

                    try {
                        // optJSONArray returns null when carousel is absent or is not an array,
                        // and that only logs.
                        val carouselArray = smtPayload.optJSONArray("carousel")
                        if (carouselArray == null)
                            SMTLogger.v(tag, "No carousel parameter in payload.")
                        else {
                            // An empty array sets an empty carousel list. A non-empty array whose
                            // elements are all non-objects leaves the list unset.
                            if (carouselArray.length() > 0) {
                                val carouselList = ArrayList<SMTCarouselItemData>()
                                for (i in 0 until carouselArray.length()) {
                                    val carouselItem = carouselArray.get(i)

                                    if (carouselItem is JSONObject) {
                                        try {
                                            val imgTitle = carouselItem.optString("imgTitle")
                                            val imgMessage = carouselItem.optString("imgMsg")
                                            val imgUrl = carouselItem.optString("imgUrl")
                                            val imgDeeplink = carouselItem.optString("imgDeeplink")
                                            val mediaLocalPath = carouselItem.optString("mediaLocalPath")
                                            // The first argument is the 1-based position in the
                                            // JSON array, so skipped non-object entries leave
                                            // gaps: for [obj, 5, obj] the items get 1 and 3.
                                            val carouselItemData = SMTCarouselItemData(i + 1, imgTitle, imgMessage, imgUrl, imgDeeplink, mediaLocalPath)
                                            carouselList.add(carouselItemData)
                                        } catch (e: Exception) {
                                            SMTLogger.e(tag, e.message.toString())
                                        }
                                    }
                                }
                                if (carouselList.size > 0) smtNotificationDataBuilder.setCarouselList(carouselList)
                            } else smtNotificationDataBuilder.setCarouselList(ArrayList())
                        }
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    // Set inside the smtPayload block, so a failure that escapes the per-field
                    // handlers above also leaves the raw payload unrecorded.
                    smtNotificationDataBuilder.setNotificationPayload(notifData)
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // The custom payload is read from the top level, not from smtPayload. A
                    // missing key throws and goes to the catch below, not to the info branch.
                    val smtCustomPayloadObject = payloadObject.getJSONObject("smtCustomPayload")
                    if (smtCustomPayloadObject == null || smtNotificationDataBuilder.setCustomPayload(
                            CustomPayloadMapper.map(
                                smtCustomPayloadObject
                            )
                        ) == null
                    ) {
                        SMTLogger.i(tag, "No value for smtCustomPayload")
                    }
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // A missing or non-object pnMeta becomes the text of an empty JSON object, so
                    // PNMeta is always set to JSON text once this step is reached.
                    val pnMetaObj: JSONObject? = smtPayload.optJSONObject("pnMeta")
                    val pnMetaString = if (pnMetaObj != null) {
                        pnMetaObj.toString()
                    } else {
                        JSONObject().toString()
                    }
                    smtNotificationDataBuilder.setPNMeta(pnMetaString)
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // sourceType, is_schedule_pn and is_snoozed_pn are read from the top-level
                    // object, and optInt gives 0 when a key is absent.
                    smtNotificationDataBuilder.setSourceType(payloadObject.optInt("sourceType"))
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    smtNotificationDataBuilder.setIsScheduledPn(payloadObject.optInt("is_schedule_pn"))
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // collapseKey is read from smtPayload, unlike the three integer flags around
                    // it.
                    smtNotificationDataBuilder.setCollapse(smtPayload.optString("collapseKey"))
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    smtNotificationDataBuilder.setIsSnoozedNotification(payloadObject.optInt("is_snoozed_pn", 0))
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
            SMTLogger.e(tag, "error while parsing notification paylaod : $e")
            return null
        }
        // Runs whenever the smtSrc check passed, whatever field failures were logged above.
        return smtNotificationDataBuilder.build()
    }

    /**
     * Reads the flat layout. For sources 0, 1 and 10, fields come from a nested data object; for
     * any other source they come from the top level. smtSrc, the custom payload and the snooze
     * flag are always read from the top level.
     */
    private fun parseDataPayload(notifData: String, source: Int): SMTNotificationData? {
        val smtNotificationDataBuilder = SMTNotificationData.NotificationBuilder()
        try {
            val payloadObject = JSONObject(notifData)
            try {
                // Example: source 5 makes dataObject the top-level object itself. Source 1 with no
                // data key throws here, before the smtSrc check. The middle catch then logs it,
                // and the method still records the payload and returns build() with no fields set.
                val dataObject: JSONObject = if (source == 1 || source == 10 || source == 0) {
                    payloadObject.getJSONObject("data")
                } else {
                    payloadObject
                }
                // smtSrc comes from payloadObject even when the fields come from data, so the
                // marker must sit at the top level.
                val isFromSmartech = "Smartech".equals(payloadObject.optString("smtSrc"), true)
                if (!isFromSmartech) return null

                smtNotificationDataBuilder.setIsFromSmartech(true)

                // A failure outside the per-field handlers skips the remaining data fields
                try {
                    // The source is recorded unchanged, before any data field.
                    smtNotificationDataBuilder.setSource(source)

                    try {
                        smtNotificationDataBuilder.setTrId(dataObject.optString("trid"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setTitle(dataObject.optString("title"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setSubtitle(dataObject.optString("subtitle"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        // This layout reads the body text from "message" and, below, the media URL
                        // from "image". The nested layout uses "body" and "mediaUrl".
                        smtNotificationDataBuilder.setMessage(dataObject.optString("message"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setMediaUrl(dataObject.optString("image"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setMediaLocalPath(dataObject.optString("mediaLocalPath"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setNotificationType(parseNotificationType(dataObject.optString("type")))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setDeepLinkPath(dataObject.optString("deeplink"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setStatus(dataObject.optString("status"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setPublishedDate(dataObject.optString("publishedDate"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setScheduledDate(dataObject.optString("schDt"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setTtl(dataObject.optString("ttl"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        // Same rule as the nested branch: only a string form of "1" makes the
                        // notification sticky, and a missing key is false.
                        val isSticky = dataObject.optString("spn", "0") == "1"
                        smtNotificationDataBuilder.setStickyEnabled(isSticky)
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setSound(dataObject.optBoolean("sound"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setSoundFile(dataObject.optString("soundFile"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setChannelId(dataObject.optString("aChannelId"))
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        smtNotificationDataBuilder.setSubtitleHtml(dataObject.optString("htSTitle"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        smtNotificationDataBuilder.setTitleHtml(dataObject.optString("htTitle"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        smtNotificationDataBuilder.setMessageHtml(dataObject.optString("htBody"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        // A missing actionButton throws and is logged. An empty array, or one with
                        // no object elements, leaves the button list unset.
                        val actionButtonArray = dataObject.getJSONArray("actionButton")
                        if (actionButtonArray.length() > 0) {
                            val actionButtonList = parseActionButtons(actionButtonArray)
                            if (actionButtonList.size > 0) smtNotificationDataBuilder.setActionButtonList(actionButtonList)
                        }
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        val attrParams = HashMap<String, String>()
                        val attrParamsObject = dataObject.optJSONObject("attrParams")
                        if (attrParamsObject != null) {
                            putIfNotEmpty(attrParamsObject, "__stm_medium", attrParams)
                            putIfNotEmpty(attrParamsObject, "__stm_source", attrParams)
                            putIfNotEmpty(attrParamsObject, "__sta", attrParams)

                            val staParts = decodeAttributionParts(attrParamsObject.optString("__sta"))
                            // Same fallback as the nested branch: the first decoded __sta part
                            // wins over the raw __stm_id, and __stm_identity is "" without a
                            // second part.
                            attrParams["__stm_id"] = if (staParts.isNotEmpty()) staParts[0] else attrParamsObject.optString("__stm_id")
                            attrParams["__stm_identity"] = if (staParts.size > 1) staParts[1] else ""

                            if (smtNotificationDataBuilder.setSmtAttributePayload(attrParams) == null) {
                                SMTLogger.i(tag, "No value for attrParams in payload.")
                            }
                        } else {
                            SMTLogger.i(tag, "No value for attrParams in payload.")
                        }
                    } catch (e: Exception) {
                        // Unlike the nested branch, this handler logs the exception message.
                        SMTLogger.e(tag, e.message.toString())
                    }

                    try {
                        val carouselArray = dataObject.optJSONArray("carousel")
                        if (carouselArray == null)
                            SMTLogger.i(tag, "No carousel parameter in payload.")
                        else {
                            if (carouselArray.length() > 0) {
                                val carouselList = ArrayList<SMTCarouselItemData>()
                                for (i in 0 until carouselArray.length()) {
                                    val carouselItem = carouselArray.get(i)

                                    if (carouselItem is JSONObject) {
                                        try {
                                            val imgTitle = carouselItem.optString("imgTitle")
                                            val imgMessage = carouselItem.optString("imgMsg")
                                            val imgUrl = carouselItem.optString("imgUrl")
                                            val imgDeeplink = carouselItem.optString("imgDeeplink")
                                            val mediaLocalPath = carouselItem.optString("mediaLocalPath")
                                            // The item number is the 1-based array position,
                                            // counting skipped non-object entries.
                                            val carouselItemData = SMTCarouselItemData(i + 1, imgTitle, imgMessage, imgUrl, imgDeeplink, mediaLocalPath)
                                            carouselList.add(carouselItemData)
                                        } catch (e: Exception) {
                                            SMTLogger.e(tag, e.message.toString())
                                        }
                                    }
                                }
                                // A list is set only if at least one element parsed. An empty JSON
                                // array instead sets an empty list.
                                if (carouselList.size > 0) smtNotificationDataBuilder.setCarouselList(carouselList)
                            } else smtNotificationDataBuilder.setCarouselList(ArrayList())
                        }
                    } catch (e: Exception) {
                        SMTLogger.e(tag, e.message.toString())
                    }
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // optJSONObject returns null for a missing key, so here absence takes the info
                    // branch instead of throwing as in the nested branch.
                    val smtCustomPayloadObject = payloadObject.optJSONObject("smtCustomPayload")
                    if (smtCustomPayloadObject == null || smtNotificationDataBuilder.setCustomPayload(
                            CustomPayloadMapper.map(
                                smtCustomPayloadObject
                            )
                        ) == null
                    ) {
                        SMTLogger.i(tag, "No value for smtCustomPayload")
                    }
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // pnMeta comes from dataObject, and a missing or non-object value becomes the
                    // text of an empty JSON object.
                    val pnMetaObj: JSONObject? = dataObject.optJSONObject("pnMeta")
                    val pnMetaString = if (pnMetaObj != null) {
                        pnMetaObj.toString()
                    } else {
                        JSONObject().toString()
                    }
                    smtNotificationDataBuilder.setPNMeta(pnMetaString)
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // sourceType comes from dataObject here. For sources 0, 1 and 10 that is the
                    // data object, not the top level read by the nested branch.
                    smtNotificationDataBuilder.setSourceType(dataObject.optInt("sourceType"))
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // Either location can flag the schedule. For example, data 0 and top level 1
                    // gives 1, while a value such as 2 in both gives 0.
                    val isSchedulePn = if (dataObject.optInt("is_schedule_pn") == 1 || payloadObject.optInt("is_schedule_pn") == 1) 1 else 0
                    smtNotificationDataBuilder.setIsScheduledPn(isSchedulePn)
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    // The snooze flag is always read from the top level, whatever the source.
                    smtNotificationDataBuilder.setIsSnoozedNotification(payloadObject.optInt("is_snoozed_pn", 0))
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }

                try {
                    smtNotificationDataBuilder.setCollapse(dataObject.optString("collapseKey"))
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

            // Placed outside the middle try, so the raw string is recorded even when reading data
            // or a field failed. The only exception is the early null return on the smtSrc check.
            smtNotificationDataBuilder.setNotificationPayload(notifData)
        } catch (e: Exception) {
            SMTLogger.e(tag, "error while parsing notification paylaod : $e")
            return null
        }
        return smtNotificationDataBuilder.build()
    }

    /**
     * Lowercases the input with the default locale and compares it to six NotificationType type
     * strings. A match returns that string; null, "" or anything else returns SIMPLE.type.
     */
    private fun parseNotificationType(type: String?): String {
        var notificationType = NotificationType.SIMPLE.type
        if (type != null) {
            when (type.lowercase(Locale.getDefault())) {
                NotificationType.AUDIO.type -> {
                    notificationType = NotificationType.AUDIO.type
                }

                NotificationType.GIF.type -> {
                    notificationType = NotificationType.GIF.type
                }

                NotificationType.BIG_IMAGE.type -> {
                    notificationType = NotificationType.BIG_IMAGE.type
                }

                NotificationType.CAROUSEL_PORTRAIT.type -> {
                    notificationType = NotificationType.CAROUSEL_PORTRAIT.type
                }

                NotificationType.CAROUSEL_LANDSCAPE.type -> {
                    notificationType = NotificationType.CAROUSEL_LANDSCAPE.type
                }

                NotificationType.INTERACTIVE.type -> {
                    notificationType = NotificationType.INTERACTIVE.type
                }
            }
        }
        return notificationType
    }

    /**
     * Builds buttons in array order, skipping non-object elements. One try wraps the whole loop,
     * so an exception on any element ends it, and the returned list holds only the buttons built
     * before that element.
     */
    private fun parseActionButtons(actionButtonArray: JSONArray): ArrayList<SMTActionButtonData> {
        val actionButtonList = ArrayList<SMTActionButtonData>()
        try {
            for (i in 0 until actionButtonArray.length()) {
                val actionItem = actionButtonArray.get(i)

                if (actionItem is JSONObject) {
                    // A builder per button, so no config of an earlier button carries over.
                    val actionButtonBuilder = SMTActionButtonData.ActionButtonBuilder()
                    val actionName = actionItem.optString("actionName")
                    val actionDeeplink = actionItem.optString("actionDeeplink")
                    // optInt gives 0 when aTyp is absent or not numeric. The value is compared
                    // against the ActionButtonType values below.
                    val actionType = actionItem.optInt("aTyp")
                    val configObject = actionItem.optJSONObject("config")

                    when (actionType) {
                        // These two types take no extra config. A type that matches no branch is
                        // handled the same way, getting only the common fields set after the when.
                        ActionButtonType.NORMAL.value, ActionButtonType.DISMISS.value -> {

                        }

                        ActionButtonType.COPY.value -> {
                            // COPY config is optional. Without it, neither copy text nor open-app
                            // is set on the builder.
                            if (configObject != null) {
                                val copyText = configObject.optString("ctxt", "")
                                actionButtonBuilder.setCopyText(copyText)
                                val isOpenApp = configObject.optInt("oapp", 0)
                                actionButtonBuilder.setOpenApp(isOpenApp)
                            }
                        }

                        ActionButtonType.SNOOZE.value -> {
                            // The snooze interval defaults to 0 when intl is missing from the
                            // config.
                            val snoozeInterval = configObject!!.optInt("intl", 0)
                            actionButtonBuilder.setSnoozeInterval(snoozeInterval)
                        }

                        ActionButtonType.REPLY.value -> {
                            // A missing resp gives "" and a missing oapp gives 0.
                            val replyResponse = configObject!!.optString("resp", "")
                            actionButtonBuilder.setReplyResponse(replyResponse)
                            val isOpenApp = configObject.optInt("oapp", 0)
                            actionButtonBuilder.setOpenApp(isOpenApp)
                        }
                    }
                    // Type, name and deeplink are set for every object element, after any
                    // type-specific config.
                    actionButtonBuilder.setActionType(actionType)
                    actionButtonBuilder.setActionName(actionName)
                    actionButtonBuilder.setActionDeeplink(actionDeeplink)
                    actionButtonList.add(actionButtonBuilder.build())
                }
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
        return actionButtonList
    }

    /**
     * Copies the value only when optString returns non-empty, so a missing key or "" leaves target
     * unchanged rather than adding an empty entry.
     */
    private fun putIfNotEmpty(json: JSONObject, key: String, target: MutableMap<String, String>) {
        val value = json.optString(key)
        if (value.isNotEmpty()) target[key] = value
    }

    // URL-decodes the attribution value, reads it backwards, maps letters through the
    // substitution table and splits the result on '|'
    private fun decodeAttributionParts(sta: String?): Array<String> {
        // A null or blank value returns an empty array, which makes the caller fall back to the
        // raw __stm_id. The trim lambda strips spaces and control characters.
        if (sta == null || sta.trim { it <= ' ' }.isEmpty()) return emptyArray()
        return try {
            // URLDecoder turns %XX escapes into characters and '+' into a space. A malformed
            // escape throws and ends in the catch, which returns an empty array.
            val decodedSta = URLDecoder.decode(sta, "UTF-8")
            val decodedBuilder = StringBuilder()
            val staArray = decodedSta.toCharArray()
            val staByteChart = "SXGWLZPDOKFIVUHJYTQBNMACERxswgzldpkoifuvjhtybqmncare0159378264"
            // Walks from the last character to the first, so the output is built in reverse order.
            for (element in staArray.indices.reversed()) {
                val char = staArray[element]
                val charCode = staByteChart.indexOf(char) + 38
                // Only ASCII letters and '&' are remapped. Digits, '|' and any other character are
                // copied unchanged, so the '|' separators survive for the split below.
                if (char in 'a'..'z' || char in 'A'..'Z' || char == '&') {
                    decodedBuilder.append(charCode.toChar())
                } else {
                    decodedBuilder.append(char)
                }
            }
            // Splits on a literal '|' and drops only trailing empty parts: "a|b||" gives ["a",
            // "b"], "a||b" keeps the middle "", and an empty result gives an empty array.
            decodedBuilder.toString().split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
            emptyArray()
        }
    }

    /**
     * The public parsing entry. has() is true even when smtPayload is not an object, in which case
     * the nested branch then fails on it. Invalid JSON returns null here before either branch
     * runs.
     */
    fun parseNotification(notifData: String, source: Int): SMTNotificationData? {
        try {
            val payloadObject = JSONObject(notifData)
            return if (payloadObject.has("smtPayload")) {
                parseSmartechPayload(notifData, source)
            } else {
                parseDataPayload(notifData, source)
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
            return null
        }
    }

    /**
     * Mutates and returns the same notification object. Only payloads with an smtPayload object
     * are updated. For any other payload, getJSONObject throws, the catch logs it, and mPayload
     * keeps its old text.
     */
    fun updateLocalMediaPaths(notification: SMTNotificationData): SMTNotificationData {
        var updatedPayloadString: String? = notification.mPayload
        try {
            val payloadObject = JSONObject(notification.mPayload)
            val smtPayload = payloadObject.getJSONObject("smtPayload")
            // For non-carousel types, the single notification-level path is written into
            // smtPayload. For the two carousel types, paths are written per carousel item instead.
            if (notification.mNotificationType != NotificationType.CAROUSEL_PORTRAIT.type && notification.mNotificationType != NotificationType.CAROUSEL_LANDSCAPE.type) {
                try {
                    smtPayload.put("mediaLocalPath", notification.mMediaLocalPath)
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }
            } else {
                try {
                    val carouselArray = smtPayload.getJSONArray("carousel")
                    if (carouselArray == null)
                        SMTLogger.v(tag, "No carousel parameter in payload.")
                    else {
                        if (carouselArray.length() > 0) {
                            val updatedCarouselArray = JSONArray()
                            for (i in 0 until carouselArray.length()) {
                                val carouselItem = carouselArray.get(i)

                                if (carouselItem is JSONObject) {
                                    try {
                                        // Carousel JSON items are matched to parsed items by
                                        // imgUrl, and the first match wins. For example, two items
                                        // sharing an imgUrl both get the first match's path, and
                                        // items with an empty or unmatched imgUrl are left as they
                                        // were.
                                        val imgUrl = carouselItem.optString("imgUrl")
                                        val carouselItemList = notification.mCarouselList
                                        if (carouselItemList != null && imgUrl.isNotEmpty()) {
                                            for (carouselData in carouselItemList) {
                                                if (carouselData.imgUrl == imgUrl) {
                                                    carouselItem.put("mediaLocalPath", carouselData.mMediaLocalPath)
                                                    break
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        SMTLogger.e(tag, e.message.toString())
                                    }
                                }
                                // Every element, object or not, is copied into the new array in
                                // its original order, so positions stay aligned with the parsed
                                // carousel.
                                updatedCarouselArray.put(carouselItem)
                            }
                            smtPayload.put("carousel", updatedCarouselArray)
                        }
                    }
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }
            }

            // smtPayload was changed in place, and this put and the toString that follows produce
            // the new payload text.
            payloadObject.put("smtPayload", smtPayload)
            updatedPayloadString = payloadObject.toString()
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }

        // A null payload is stored as "". Otherwise mPayload becomes the rewritten JSON on
        // success, or its old text on failure.
        notification.mPayload = updatedPayloadString ?: ""
        return notification
    }
}
