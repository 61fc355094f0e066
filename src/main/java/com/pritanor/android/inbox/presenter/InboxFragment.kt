/*
 * Displays inbox notifications in a swipeable list and serves as the view for an InboxPresenter.
 * onCreateView builds the RecyclerView, creates the presenter with this fragment and the attached
 * context, and asks it to load. Results come back through showLoading and onNotificationsLoaded. A
 * row is marked viewed once it is completely visible, first after the initial layout and then
 * whenever scrolling stops. A local broadcast receiver, live from view creation to onDestroyView,
 * reloads the list or finds a row by its trid to mark it clicked or remove it. The context field
 * is set in onAttach and is read by nearly every method, so onAttach must run first.
 */
package com.pritanor.android.inbox.presenter

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.R
import com.pritanor.android.database.DbManager
import com.pritanor.android.database.InboxTable
import com.pritanor.android.event.EventTracker
import com.pritanor.android.inbox.audio.ProgressDialogHelper
import com.pritanor.android.inbox.adapter.InboxAdapter
import com.pritanor.android.inbox.utility.ItemSpacingDecoration
import com.pritanor.android.inbox.utility.SwipeActionCallback
import com.pritanor.android.inbox.utility.SwipeListener
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.carousel.PushPayload
import com.pritanor.android.notification.models.SMTNotificationData
import java.lang.ref.WeakReference

@Suppress("DEPRECATION")
class InboxFragment : Fragment(), InboxView {

    private lateinit var messageRecyclerView: RecyclerView
    private lateinit var inboxMessageLayout: LinearLayout
    private lateinit var noMessageTextView: TextView
    private lateinit var rootView: View
    /**
     * Set in onAttach. Because it is lateinit, reading it before attachment throws.
     */
    private lateinit var context: Context
    /**
     * Holds the current progress dialog so a later showLoading call can dismiss it.
     */
    private var loadingDialog: AlertDialog? = null
    private var listener: InboxLoader? = null
    /**
     * Read from the "disableBack" argument and used by updateBackButton. It stays false when the
     * key is absent.
     */
    private var disableBack = false
    private var isScrolling = false

    /**
     * One receiver object per fragment instance, so the instance registered in
     * registerInboxReceiver is the same one onDestroyView unregisters.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SMTLogger.d("receiver", "Got message and action is " + intent.action + ": ")
            handleBroadcast(context, intent)
        }
    }

    fun getListener(): InboxLoader? {
        return this.listener
    }

    fun setListener(inboxLoaderListener: InboxLoader?) {
        this.listener = inboxLoaderListener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null && args.containsKey("disableBack")) {
            disableBack = args.getBoolean("disableBack")
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with a null parent, so the root is not attached here and the fragment manager
        // adds the returned view.
        rootView = inflater.inflate(R.layout.inbox_fragment_layout, null)
        noMessageTextView = rootView.findViewById(R.id.no_notification_text)
        messageRecyclerView = rootView.findViewById(R.id.notifications_list)
        inboxMessageLayout = rootView.findViewById(R.id.inbox_notifcation_layout)
        setupRecyclerView()
        // A new presenter replaces any earlier one each time the view is created. loadInbox then
        // reports back through the InboxView callbacks.
        setListener(InboxPresenter(this, context))
        getListener()?.loadInbox()
        registerInboxReceiver()
        updateBackButton()
        return rootView
    }

    private fun setupRecyclerView() {
        messageRecyclerView.layoutManager = LinearLayoutManager(context)
        messageRecyclerView.addItemDecoration(ItemSpacingDecoration(20))

        val adapter = InboxAdapter(context)
        messageRecyclerView.adapter = adapter

        messageRecyclerView.addOnScrollListener(ScrollListener())
        messageRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(LayoutListener())

        val deleteIcon = ContextCompat.getDrawable(
            context,
            android.R.drawable.ic_menu_delete
        )
        val swipeHandler = SwipeHandler()
        // The !! throws if the platform delete drawable cannot be resolved.
        val swipeCallback = SwipeActionCallback(swipeHandler, deleteIcon!!)
        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(messageRecyclerView)

        // Tells the RecyclerView that adapter changes do not resize it, and keeps up to 25
        // off-screen rows cached.
        messageRecyclerView.setHasFixedSize(true)
        messageRecyclerView.setItemViewCacheSize(25)

    }

    /**
     * Marks visible rows only when scrolling comes to rest, not on every scroll step.
     */
    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    isScrolling = false
                    markVisibleAsViewed()
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    isScrolling = true
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    // We don't need to do anything here
                }
            }
        }
    }

    private inner class LayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            markVisibleAsViewed()
            // Removed after the first layout that shows rows, so the rows shown initially are
            // marked once. Later marking comes only from idle scroll states.
            if (messageRecyclerView.childCount > 0) messageRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    private inner class SwipeHandler : SwipeListener() {
        override fun onSwiped(position: Int) {
            dismissNotification(position, true)
        }
    }

    /**
     * When tracking, the row is read before removal because afterwards the position points at the
     * next row. The header count is then refreshed from the adapter's new item count. Dismissals
     * that arrive by broadcast pass false, so no event is tracked for them.
     */
    private fun dismissNotification(position: Int, trackDismiss: Boolean) {
        if (trackDismiss) {
            val adapter = messageRecyclerView.adapter as? InboxAdapter
            val data = adapter?.getNotification(position)
            if (data != null) {
                EventTracker.getInstance(context)
                    .trackInboxEvent(data.mTrid, null, 4)
            }
        }
        val adapter = messageRecyclerView.adapter as? InboxAdapter
        adapter?.removeNotification(position)
        adapter?.let { updateCount(it.itemCount) }
    }

    /**
     * A delivered row (rank 1) becomes viewed, and event code 2 is tracked. Viewed (2), clicked
     * (3) and dismissed (4) rows are left unchanged. Both the adapter row and the data object
     * receive the new status.
     */
    private fun markAsViewed(data: SMTNotificationData, position: Int) {
        val currentStatus = data.mStatus ?: ""
        val newStatus = InboxTable.getViewedStatus()
        // Only delivered or unrecognised statuses are moved to viewed
        if (statusRank(currentStatus) <= 1) {
            val adapter = messageRecyclerView.adapter as? InboxAdapter
            adapter?.setNotificationStatus(position, newStatus)
            data.mStatus = newStatus
            EventTracker.getInstance(context).trackInboxEvent(data.mTrid, null, 2)
        }
    }

    /**
     * Orders statuses so that markAsViewed can check them with a single threshold.
     */
    private fun statusRank(status: String): Int {
        return when (status) {
            InboxTable.getDeliveredStatus() -> 1
            InboxTable.getClickedStatus() -> 3
            InboxTable.getViewedStatus() -> 2
            InboxTable.getDismissedStatus() -> 4
            else -> 1
        }
    }

    /**
     * Passing true dismisses any earlier dialog before showing a new one, so only one dialog is
     * ever held. Passing false dismisses the held dialog but keeps the reference.
     */
    override fun showLoading(showLoader: Boolean) {
        if (showLoader) {
            ProgressDialogHelper.dismissProgressDialog(this.loadingDialog)
            loadingDialog = ProgressDialogHelper.showProgressDialog(
                context,
                getString(R.string.loading)
            )
        } else {
            loadingDialog?.let { ProgressDialogHelper.dismissProgressDialog(it) }
        }
    }

    /**
     * Runs on the UI thread through the activity. If the fragment has no activity, the result is
     * dropped. A null or empty list shows the empty-state text. Otherwise the adapter's list is
     * replaced as a whole and the count is set to its size.
     */
    override fun onNotificationsLoaded(notifications: MutableList<SMTNotificationData>?) {
        activity?.runOnUiThread {
            showLoading(false)
            if (notifications != null && notifications.isNotEmpty()) {
                hideView(noMessageTextView)
                showView(inboxMessageLayout)
                updateCount(notifications.size)
                (messageRecyclerView.adapter as InboxAdapter).apply {
                    setNotifications(notifications)
                    notifyDataSetChanged()
                }
            } else {
                showView(noMessageTextView)
                hideView(inboxMessageLayout)
            }
        }
    }

    /**
     * Fills the count into the all_notifications string resource as text.
     */
    private fun updateCount(size: Int) {
        val textView = rootView.findViewById<TextView>(R.id.all_notiications)
        textView.text = String.format(
            getString(R.string.all_notifications),
            size.toString()
        )
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    private fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent within this app process are received.
     */
    private fun registerInboxReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.smartech.EVENT_PN_CLICKED")
        intentFilter.addAction("com.smartech.EVENT_PN_DISMISSED")
        intentFilter.addAction("com.smartech.EVENT_INBOX_REFRESH")
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
    }

    /**
     * On refresh, the list is reloaded from the database and passed to onNotificationsLoaded. An
     * empty result leaves the current rows and views unchanged. On a clicked action, the matching
     * row is set to clicked and redrawn. On a dismissed action, the row is removed without
     * tracking.
     */
    private fun handleBroadcast(context: Context, intent: Intent) {
        val action = intent.action
        if (action == "com.smartech.EVENT_INBOX_REFRESH") {
            val notifications = DbManager.getInstance(WeakReference(context)).getInboxNotifications(2)
            if (notifications != null && notifications.isNotEmpty()) {
                onNotificationsLoaded(notifications)
            }
        } else {
            val extras = intent.extras
            // SMTNotificationData supplies its mTrid and PushPayload its trid as the lookup key.
            // Any other payload yields an empty key, which never matches a row.
            val payloadObj = extras?.getParcelable<Parcelable>("notificationParcel")
            val trid: String? = when (payloadObj) {
                is SMTNotificationData -> payloadObj.mTrid
                is PushPayload -> payloadObj.trid
                else -> ""
            }
            val position = findPositionByTrid(trid)
            if (action == "com.smartech.EVENT_PN_CLICKED") {
                (messageRecyclerView.adapter as? InboxAdapter)?.setNotificationStatus(
                    position,
                    InboxTable.getClickedStatus()
                )
                if (position > -1) messageRecyclerView.adapter?.notifyItemChanged(position)
            } else if (action == "com.smartech.EVENT_PN_DISMISSED" && position > -1) {
                dismissNotification(position, false)
            }
        }
    }

    /**
     * Scans the adapter's list in order and returns the first index whose mTrid matches. It
     * returns -1 for a null or empty trid, or when no row matches.
     */
    private fun findPositionByTrid(trid: String?): Int {
        if (trid.isNullOrEmpty()) return -1
        val adapter = messageRecyclerView.adapter as? InboxAdapter
        val notifications = adapter?.getNotifications()
        if (notifications != null) {
            for (i in notifications.indices) {
                if (trid == notifications[i].mTrid) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Shows or hides the back button depending on disableBack
     */
    private fun updateBackButton() {
        // When shown, the back control finishes the hosting activity instead of popping the
        // fragment.
        if (disableBack) {
            val rlBack: RelativeLayout = rootView.findViewById(R.id.ivBack)
            rlBack.visibility = View.GONE
        } else {
            val rlBack: RelativeLayout = rootView.findViewById(R.id.ivBack)
            rlBack.visibility = View.VISIBLE
            rlBack.setOnClickListener { activity?.finish() }
        }
    }

    override fun onDestroyView() {
        // The receiver registered in onCreateView and the scroll listener are detached with the
        // view, so a view created again registers the receiver once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        messageRecyclerView.clearOnScrollListeners()
        super.onDestroyView()
    }

    /**
     * Marks the completely visible notifications as viewed
     */
    private fun markVisibleAsViewed() {
        val layoutManager = messageRecyclerView.layoutManager as? LinearLayoutManager
        val firstVisible = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
        val lastVisible = layoutManager?.findLastCompletelyVisibleItemPosition() ?: 0
        for (position in firstVisible..lastVisible) {
            val adapter = messageRecyclerView.adapter as? InboxAdapter
            val notification = adapter?.getNotification(position)
            notification?.let { markAsViewed(it, position) }
        }
    }
}
