/*
 * Provides Robolectric test scaffolding. It clears the library's cached singletons between tests,
 * builds Smartech pushes and feeds them to the Firebase messaging service. It also runs the main
 * looper until background work finishes, and reads back posted notifications and SDK database
 * rows. A loopback HttpServer serves media files, and the Jobs shadow together with runJobs
 * replays JobIntentService work that stock Robolectric drops. Tests call reset first, then build
 * and deliver pushes, then call idle or runJobs before asserting.
 */
package com.pritanor.android

import android.app.Application
import android.app.Notification
import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Binder
import android.os.IInterface
import android.os.Parcel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import android.app.NotificationManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.notification.SMTFbMessagingService
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Modifier
import java.net.InetSocketAddress

/** Shared Robolectric helpers: pushes as Firebase hands them over, the posted notifications, the SDK database. */
object TestSupport {

    /**
     * These are class names under com.pritanor.android whose static instance fields reset clears.
     */
    private val singletons = listOf(
        "database.SmartechDatabase", "database.DatabaseWrapper", "database.DbManager",
        "notification.channel.NotificationChannelManager", "notification.audio.AudioNotification",
        "notification.gif.GifNotificationManager", "notification.PushNotificationManager", "event.EventTracker",
        "network.NetworkService", "network.NetworkThreadManager", "instance.UserProfileTracker",
        "utility.NetworkUtils", "inbox.InboxManager", "Smartech", "workmgr.WorkManagerHelper"
    )

    val context: Application get() = RuntimeEnvironment.getApplication()

    /** Robolectric gives each test a new app and database; the library's cached singletons are dropped with them. */
    fun reset() {
        for (name in singletons) {
            val cls = Class.forName("com.pritanor.android.$name")
            for (field in cls.declaredFields) {
                // Only mutable statics that are not primitives are cleared. The cached instances
                // go while constants and final objects stay, and the next getInstance builds a new
                // instance against the current app.
                if (Modifier.isStatic(field.modifiers) && !Modifier.isFinal(field.modifiers) && !field.type.isPrimitive) {
                    field.isAccessible = true
                    field.set(null, null)
                }
            }
        }
        // The job queue is static across tests, so it is emptied here as well.
        Jobs.queue.clear()
    }

    /**
     * Extra pairs are put last, so a pair whose key is "title" or "body" replaces the default
     * value.
     */
    fun smtPayload(trid: String, type: String = "simple", vararg extra: Pair<String, Any>): JSONObject =
        JSONObject().put("trid", trid).put("title", "Title $trid").put("body", "Body $trid").put("type", type)
            .also { json -> extra.forEach { json.put(it.first, it.second) } }

    /** A Smartech push as the backend and the SDK's tables carry it: {"smtSrc":"Smartech","smtPayload":{...}}. */
    fun smartechPush(payload: JSONObject): JSONObject = JSONObject().put("smtSrc", "Smartech").put("smtPayload", payload)

    /**
     * FCM data values are strings, so the payload travels in serialized form.
     */
    fun smartechMessage(payload: JSONObject): RemoteMessage =
        RemoteMessage.Builder("sender@fcm.googleapis.com").addData("smtSrc", "Smartech")
            .addData("smtPayload", payload.toString()).build()

    fun receive(message: RemoteMessage) {
        // setupService creates the service, and onMessageReceived then runs on the test thread.
        Robolectric.setupService(SMTFbMessagingService::class.java).onMessageReceived(message)
        idle()
    }

    /** Runs the main looper until [done] holds, for work that goes through background threads. */
    fun idle(timeoutMs: Long = 5000, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            // With the default done, one idle pass returns at once. On timeout the loop simply
            // stops, which leaves any failure to the caller's assertions.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun notifications(): List<Notification> = shadowOf(notificationManager).allNotifications

    fun title(n: Notification): String? = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    fun text(n: Notification): String? = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Opens the SDK's NCSmartech file with flags 0, which means read-write, so tests see what
     * DbManager wrote.
     */
    fun db(): SQLiteDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath("NCSmartech").path, null, 0)

    /**
     * use closes the cursor, and the sequence ends at the first null, which comes after the last
     * row.
     */
    fun rows(sql: String, vararg args: String): List<Map<String, String?>> = db().rawQuery(sql, args).use { c ->
        generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
    }

    /** Serves the given files on 127.0.0.1; answers 404 for any other path. */
    fun serve(files: Map<String, ByteArray>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Binding port 0 lets the system choose a free port, and url() reads that port back from
        // address.
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // A length of -1 tells HttpServer that there is no body; it is used for the 404
            // answer.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

    /**
     * The path is relative to the test's working directory.
     */
    fun resource(name: String): ByteArray = File("src/test/resources/media/$name").readBytes()

    /** Robolectric's JobScheduler drops the work of enqueue(); this one keeps it for runJobs(). Use with @Config(shadows = [TestSupport.Jobs::class]). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class Jobs : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        /** One queue for all: JobIntentService keeps the JobScheduler of the first test's app in a static. */
        companion object { val queue = mutableListOf<Pair<JobInfo, JobWorkItem>>() }

        // super.enqueue still runs, so the shadow keeps its own records as well as this queue.
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int = super.enqueue(job, work).also { queue += job to work }
    }

    /** Runs the queued JobIntentService work as JobScheduler does: binds the service, starts the job, hands out the parcelled work. */
    fun runJobs() {
        val queue = Jobs.queue
        while (queue.isNotEmpty()) {
            // Jobs run in the order they were enqueued, and work enqueued while a job runs is
            // picked up by the loop.
            val (job, work) = queue.removeAt(0)
            // A parcel round trip gives the service its own copy of the work item, as happens
            // across processes.
            val parcel = Parcel.obtain().apply { work.writeToParcel(this, 0); setDataPosition(0) }
            // dequeueWork hands this item out once, and the null that follows tells the service
            // that no work is left.
            var pending: JobWorkItem? = JobWorkItem.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
            val done = AtomicBoolean()
            lateinit var callback: IInterface
            // queryLocalInterface returns the proxy, so the service's asInterface uses it directly
            // instead of transacting.
            val binder = object : Binder() { override fun queryLocalInterface(descriptor: String) = callback }
            // completeWork returns true only the first time, because getAndSet gives false just
            // once; it also sets done for the wait below.
            callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IJobCallback::class.java)) { _, m, _ ->
                when (m.name) { "dequeueWork" -> pending.also { pending = null }; "completeWork" -> done.getAndSet(true).not(); "asBinder" -> binder; else -> null }
            } as IInterface
            // Each job gets a fresh service, built from the class that the JobInfo names and
            // created before binding.
            val service = Robolectric.buildService(Class.forName(job.service.className).asSubclass(Service::class.java)).create().get()
            IJobService.Stub.asInterface(service.onBind(Intent())).startJob(
                JobParameters(binder, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
            // Waits until completeWork is called or five seconds pass.
            idle { done.get() }
        }
    }
}
