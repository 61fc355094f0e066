/*
 * Gathers notification helpers that share one piece of state, the atomic id counter. Ids come
 * fresh from the counter, or for a collapse key from the database, so that a new notification
 * replaces the old one. Payload text and dates are turned into display form, images and sounds are
 * loaded from files and resources, and clicks become activity launches. Failures are logged
 * through SMTLogger and become null, empty or zero results instead of being thrown.
 */
package com.pritanor.android.utility

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.text.Html
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pritanor.android.SMTBundleKeys
import com.pritanor.android.database.DbManager
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.SMTNotificationOptions
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * Helpers shared by the notification templates and the inbox.
 */
object NotificationUtils {

    private const val TAG = "NotificationUtils"

    // Payload dates are written in this pattern, in UTC.
    private const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"

    private const val DISPLAY_DATE_PATTERN = "dd MMM yyyy, hh:mm a"

    // Ids count up from a random start, so ids of one process never repeat.
    private val lastNotificationId = AtomicInteger(Random.nextInt(1, Int.MAX_VALUE / 2))

    /**
     * A new notification id (also used as PendingIntent request code); always positive.
     */
    fun generateNotificationId(): Int {
        var id = lastNotificationId.incrementAndGet()
        // Past Int.MAX_VALUE the counter wraps negative. compareAndSet puts it back to 0 only if
        // no other thread has moved it first, and the next increment then gives 1. For example, at
        // Int.MAX_VALUE the increment yields Int.MIN_VALUE, so the loop resets the counter and
        // returns 1.
        while (id <= 0) {
            lastNotificationId.compareAndSet(id, 0)
            id = lastNotificationId.incrementAndGet()
        }
        return id
    }

    /**
     * The id already stored for the collapse key, so notifications with one key replace each
     * other; a new id when none is stored.
     */
    fun generateNotificationId(context: Context, collapseKey: String): Int {
        val storedId = DbManager.getInstance(WeakReference(context)).getNotificationIdForCollapse(collapseKey)
        // A stored id of 0 means no row exists for the key, as the database tests expect for an
        // unknown key.
        return if (storedId != 0) storedId else generateNotificationId()
    }

    fun getNotificationOptions(context: Context): SMTNotificationOptions {
        return SMTNotificationOptions(context)
    }

    /**
     * Renders the HTML of a title or message as styled text; null gives "".
     */
    fun formatText(text: String?): CharSequence {
        if (text.isNullOrEmpty()) return ""
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older versions use the deprecated
            // one-argument form.
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(text)
        }
    }

    /**
     * The image stored at the path, or null when it cannot be decoded.
     */
    fun getBitmapFromPath(path: String): Bitmap? {
        return try {
            // decodeFile itself returns null for a missing or undecodable file; the catch handles
            // thrown errors.
            BitmapFactory.decodeFile(path)
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
            null
        }
    }

    /**
     * The drawable resource as a bitmap; drawables that are not bitmaps (vector, adaptive icons)
     * are drawn at their intrinsic size. Null when the resource cannot be loaded.
     */
    fun getBitmapFromResource(context: Context, resId: Int): Bitmap? {
        return try {
            // decodeResource returns null for drawables that are not bitmaps, and that null sends
            // them to the drawing fallback.
            BitmapFactory.decodeResource(context.resources, resId) ?: ContextCompat.getDrawable(context, resId)?.let { drawable ->
                val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
                val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
            null
        }
    }

    fun deleteMediaFile(path: String) {
        try {
            val file = File(path)
            // A file that is already gone is not an error; only a failed delete of an existing
            // file is logged.
            if (file.exists() && !file.delete()) {
                SMTLogger.w(TAG, "Unable to delete media file $path")
            }
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
        }
    }

    /**
     * Opens the app for a click: an ACTION_VIEW of the deep link when it is set, else the app's
     * launch intent. The deep link and the custom payload (as a JSON string) travel in the
     * SMTBundleKeys extras. Nothing resolving is logged, not thrown.
     */
    fun handleDeepLink(context: Context, deepLink: String, customPayload: HashMap<String, Any>?) {
        try {
            val intent = if (deepLink.isNotEmpty()) {
                Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
            } else {
                context.packageManager.getLaunchIntentForPackage(context.packageName)
            }
            if (intent == null) {
                SMTLogger.w(TAG, "No launch intent for ${context.packageName}")
                return
            }
            // The deep link extra is set even when it is empty, so the launched activity always
            // finds the key.
            intent.putExtra(SMTBundleKeys.SMT_BUNDLE_KEY_CLICK_DEEPLINK, deepLink)
            if (customPayload != null) {
                intent.putExtra(SMTBundleKeys.SMT_BUNDLE_KEY_CLICK_CUSTOM_PAYLOAD, JSONObject(customPayload).toString())
            }
            // The context may not be an Activity, and starting an activity from a context that is
            // not an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // This is reached, for example, when no activity resolves the ACTION_VIEW intent.
            SMTLogger.e(TAG, "Unable to open deep link $deepLink: ${e.message}")
        }
    }

    fun getAppName(context: Context): String {
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    /**
     * The app's icon; the platform's default app icon when the app declares none.
     */
    fun getAppIcon(context: Context): Int {
        val icon = context.applicationInfo.icon
        return if (icon != 0) icon else android.R.drawable.sym_def_app_icon
    }

    /**
     * The app's raw resource named by the sound file (its extension ignored), or null when the
     * name is empty or no such resource exists.
     */
    fun getSoundUri(context: Context, soundFile: String?): Uri? {
        if (soundFile.isNullOrEmpty()) return null
        // The extension is dropped because raw resources are named without it: "chime.mp3" looks
        // up raw/chime, and a name without a dot is used whole.
        val name = soundFile.substringBeforeLast('.')
        val resId = context.resources.getIdentifier(name, "raw", context.packageName)
        if (resId == 0) return null
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + resId)
    }

    /**
     * Whether the user allows this app's notifications in the system settings.
     */
    fun isNotificationEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Parses a payload date (UTC); null for null, empty or malformed text.
     */
    fun parseDate(timestamp: String?): Date? {
        if (timestamp.isNullOrEmpty()) return null
        return try {
            // A new formatter is made on every call because SimpleDateFormat keeps mutable state
            // and is not meant to be shared between threads.
            val format = SimpleDateFormat(DATE_PATTERN, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // Example: "2024-01-03T10:00:00" is read as 10:00 UTC on that day, while "2024-01-03"
            // lacks the time part, throws ParseException and gives null.
            format.parse(timestamp)
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
            null
        }
    }

    /**
     * The payload date in epoch millis; 0 when it does not parse.
     */
    fun parseTimestampToMillis(timestamp: String?): Long {
        return parseDate(timestamp)?.time ?: 0L
    }

    /**
     * The payload date as shown in inbox rows, in the device's time zone; "" when it does not
     * parse.
     */
    fun formatTimestamp(timestamp: String?): String {
        val date = parseDate(timestamp) ?: return ""
        // No time zone is set on this formatter, so it uses the device default. For example, 10:00
        // UTC in a UTC+1 zone with an English locale shows as "03 Jan 2024, 11:00 AM".
        return SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.getDefault()).format(date)
    }

    /**
     * Joins collapse keys as a list of quoted values, 'a','b''c', the form that
     * NotificationTable.getNotificationsByCollapse splits again.
     */
    fun collapseSetToString(collapseKeys: Set<String>): String {
        // Example: {"sale", "it's"} becomes 'sale','it''s'; doubling the quote stops the
        // apostrophe inside a key from ending its value.
        return collapseKeys.joinToString(",") { "'" + it.replace("'", "''") + "'" }
    }
}
