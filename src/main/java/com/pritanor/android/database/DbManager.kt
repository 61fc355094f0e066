/*
 * Single access point for local storage: every method forwards to one table object of a database
 * that is looked up once, when the first getInstance call builds the singleton. Notification rows,
 * in-app events and rules, the app inbox and geofences each go through their own table object, and
 * the wrappers add no logic beyond choosing the table. If the database reference or a table is
 * null, writes do nothing and reads fall back to null, false, 0 or a new empty map. Callers must
 * obtain the instance through getInstance, because the constructor is private.
 */
package com.pritanor.android.database

import android.content.Context
import com.pritanor.android.geofence.GeoFence
import com.pritanor.android.geofence.GeoFenceDetails
import com.pritanor.android.geofence.GeoFenceGroup
import com.pritanor.android.inapp.model.EventDetails
import com.pritanor.android.inapp.model.InAppData
import com.pritanor.android.network.models.InboxResponse.InboxMessage
import com.pritanor.android.notification.SMTSchedulePNData
import com.pritanor.android.notification.models.SMTNotificationData
import java.lang.ref.WeakReference

class DbManager private constructor(context: WeakReference<Context>) {

    companion object {
        @Volatile
        private var INSTANCE: DbManager? = null
        /**
         * Set only inside createInstance and held in the companion, so every caller shares the
         * same database reference through the one instance.
         */
        private var NetcoreDb: SmartechDatabase? = null

        private fun createInstance(context: WeakReference<Context>): DbManager {
            // If the weak reference has already been cleared here, the database stays null for the
            // life of the process, because later getInstance calls return the cached instance and
            // never reach createInstance again.
            context.get()?.let { NetcoreDb = SmartechDatabase.getInstance(it) }
            return DbManager(context)
        }

        /**
         * Double-checked locking: the unlocked read of the volatile field serves the common case,
         * and the second read inside the lock stops two racing threads from each building an
         * instance. Only the context from the first call is used; later calls ignore their
         * argument.
         */
        fun getInstance(context: WeakReference<Context>): DbManager {
            val tempInstance = INSTANCE
            return if (tempInstance != null) {
                tempInstance
            } else {
                synchronized(DbManager::class.java) {
                    var instance = INSTANCE
                    if (instance == null) {
                        instance = createInstance(context)
                        INSTANCE = instance
                    }
                    // This return sits inside the inline synchronized block, so it leaves
                    // getInstance directly with the instance that was found or just created.
                    return instance
                }
            }
        }

    }

    fun saveNotificationPayload(trid: String, payload: String, viewed: Int) {
        NetcoreDb?.notificationTable?.insertRow(trid, payload, viewed)
    }

    fun saveNotification(trid: String, payload: String, source: Int, smtNotificationData: SMTNotificationData) {
        NetcoreDb?.notificationTable?.insertNotificationRow(trid, payload, source, smtNotificationData)
    }

    fun saveScheduledNotification(trid: String, scheduledDate: String, scheduledStatus: String) {
        NetcoreDb?.notificationTable?.updateScheduledStatusAndDate(trid, scheduledDate, scheduledStatus)
    }

    fun updateBooleanColumn(trid: String, columnName: String, value: Boolean) {
        NetcoreDb?.notificationTable?.updateBooleanColumn(trid, columnName, value)
    }

    fun setNotificationId(trid: String, notifId: Int) {
        NetcoreDb?.notificationTable?.updateNotifId(trid, notifId)
    }

    fun getNotificationData(trid: String): SMTNotificationData? {
        return NetcoreDb?.notificationTable?.getNotification(trid)
    }

    /**
     * This is the only wrapper that returns a nullable Boolean, so null here means the database
     * was unavailable rather than false.
     */
    fun hasNotification(trid: String): Boolean? {
        return NetcoreDb?.notificationTable?.hasClicked(trid)
    }

    fun deleteNotificationsBefore(airEpoch: Long) {
        NetcoreDb?.notificationTable?.deleteOlderThan(airEpoch)
    }

    /**
     * Falls back to a new empty HashMap, so callers never receive null even when the database is
     * missing.
     */
    fun getStatusMap(airEpoch: Int): HashMap<String, String> {
        return NetcoreDb?.eventTable?.getStatusMap(airEpoch) ?: HashMap()
    }

    fun getPeriodStatusMap(airCampaignPeriod: Int, airEpoch: Int): HashMap<String, String> {
        return NetcoreDb?.eventTable?.getPeriodStatusMap(airCampaignPeriod,airEpoch) ?: HashMap()
    }

    fun updateColumnForIds(ids: Array<Int>,columnName: String,value: Int){
        NetcoreDb?.eventTable?.updateColumnForIds(ids,columnName,value)
    }

    fun clearInAppData() {
        NetcoreDb?.eventTable?.clearInAppData()
    }

    fun isInAppShown(airCampaignId: Int):Boolean {
        return NetcoreDb?.eventTable?.isInAppShown(airCampaignId) ?: false
    }

    fun isInAppBlocked(campaignId: Int):Boolean{
        return NetcoreDb?.eventTable?.isInAppBlocked(campaignId) ?: false
    }

    fun saveInAppEvent(airCampaignId: Int, airCampaignName: String?, payload: String, eventType: String) {
        NetcoreDb?.eventTable?.saveInAppEvent(airCampaignId,airCampaignName,payload,eventType)
    }

    fun getInAppRulesForPayload(payloadMap: HashMap<String, Any>): List<InAppData>? {
        return NetcoreDb?.inAppRulesTable?.getRulesForPayload(payloadMap)
    }

    fun isNotificationStored(mTrid: String, source: Int): Boolean {
        return NetcoreDb?.notificationTable?.isTridStored(mTrid, source) ?: false
    }

    /**
     * Returns 0 when the database or the notification table is unavailable.
     */
    fun getNotificationRowId(mTrid: String): Int {
        return NetcoreDb?.notificationTable?.getRowId(mTrid) ?: 0
    }

    fun isNotificationClicked(mTrid: String): Boolean {
        return NetcoreDb?.notificationTable?.isClicked(mTrid) ?: false
    }

    fun saveInAppRule(inAppRule: InAppData, airEpoch: Long) {
        NetcoreDb?.inAppRulesTable?.saveInAppRule(inAppRule,airEpoch)
    }

    fun deleteInAppRule(camId: String?) {
        NetcoreDb?.inAppRulesTable?.deleteInAppRule(camId)
    }

    fun saveInAppRules(inAppRules: ArrayList<InAppData>) {
        NetcoreDb?.inAppRulesTable?.saveInAppRules(inAppRules)
    }

    fun clearInAppRules() {
        NetcoreDb?.inAppRulesTable?.clearInAppRules()
    }

    fun clearTable(tableName: String) {
        NetcoreDb?.inAppRulesTable?.clearTable(tableName)
    }

    fun insertQueuedNotification(item: InboxMessage) {
        // Copies trId, payload, status and publishedDate from the message; InboxTable stores a
        // status of "sent" as "delivered".
        NetcoreDb?.appInboxTable?.insertNotification(item.trId,item.payload,item.status, item.publishedDate)
    }

    fun clearInbox() {
        NetcoreDb?.appInboxTable?.clearAll()
    }

    /**
     * The tab codes are those of InboxTable.buildSelectQuery; any code outside 1–4 lists every
     * row.
     */
    fun getInboxNotifications(tab: Int): MutableList<SMTNotificationData>? {
        return NetcoreDb?.appInboxTable?.getNotifications(tab)
    }

    /**
     * Returns 0 both for an empty inbox and for an unavailable database, so callers cannot tell
     * these apart.
     */
    fun countInboxNotifications(tab: Int): Int {
        return NetcoreDb?.appInboxTable?.countNotifications(tab) ?: 0
    }

    fun getInboxNotification(trid: String): SMTNotificationData? {
        return NetcoreDb?.appInboxTable?.getNotification(trid)
    }

    /**
     * The status is a numeric code that InboxTable maps to a stored string. The result is false
     * either when the database is unavailable or when no row has that trid.
     */
    fun markInboxStatus(trid: String, status: Int): Boolean {
        return NetcoreDb?.appInboxTable?.updateStatus(trid, status) ?: false
    }

    fun updateInboxPayload(notification: SMTNotificationData) {
        NetcoreDb?.appInboxTable?.updatePayload(notification)
    }

    fun getScheduledNotifications(): ArrayList<SMTSchedulePNData>? {
        return NetcoreDb?.notificationTable?.getScheduledPNData()
    }

    fun updateScheduledStatus(trid: String, status: String) {
        NetcoreDb?.notificationTable?.updateScheduledPNStatus(trid, status)
    }

    fun getInAppCampaigns(payloadMap: HashMap<String, Any>): List<EventDetails>? {
        return NetcoreDb?.eventTable?.getEventsForPayload(payloadMap)
    }

    fun deleteInAppCampaigns(campaignId: Int) {
        NetcoreDb?.eventTable?.deleteInAppCampaigns(campaignId)
    }

    fun getNotificationIdForCollapse(collapseKey: String): Int {
        return NetcoreDb?.notificationTable?.getNotifIdByCollapse(collapseKey) ?: 0
    }

    fun getNotificationsByCollapse(collapseList: String): ArrayList<SMTNotificationData>? {
        return NetcoreDb?.notificationTable?.getNotificationsByCollapse(collapseList)
    }

    fun getScheduledNotificationsFor(trid: String, collapseKey: String?): ArrayList<SMTSchedulePNData>?{
        return NetcoreDb?.notificationTable?.getScheduledPNDataExcluding(trid,collapseKey)
    }

    fun updateCollapseKey(trid: String, collapse: String) {
        NetcoreDb?.notificationTable?.cancelOtherCollapsed(trid,collapse)
    }

    // Geofence
    fun saveGeofenceGroup(geoFenceGroup: GeoFenceGroup) {
        NetcoreDb?.geoFenceGroupTable?.saveGroup(geoFenceGroup)
    }

    fun saveGeofences(geoFenceGroup: GeoFenceGroup, geoFences: ArrayList<GeoFence>) {
        NetcoreDb?.geoFenceTable?.saveGeofences(geoFenceGroup, geoFences)
    }

    fun getGeofence(geoFenceId: String): GeoFence? {
        return NetcoreDb?.geoFenceTable?.getGeofence(geoFenceId)
    }

    fun getGeofenceGroup(groupId: String): GeoFenceGroup? {
        return NetcoreDb?.geoFenceGroupTable?.getGroup(groupId)
    }

    fun deleteGeofenceGroup(id: String?) {
        NetcoreDb?.geoFenceGroupTable?.deleteGroup(id)
    }

    fun deleteGeofence(id: String?) {
        NetcoreDb?.geoFenceTable?.deleteGeofence(id)
    }

    fun getGeofencesNear(lat: Double, lng: Double): Map<Int, GeoFenceDetails>? {
        return NetcoreDb?.geoFenceTable?.getGeofencesNear(lat, lng)
    }

    fun getGeofencesByIds(ids: List<String>): Map<Int, GeoFenceDetails>? {
        return NetcoreDb?.geoFenceTable?.getGeofencesByIds(ids)
    }

    fun filterGeofenceIds(ids: List<String>): List<String>? {
        return NetcoreDb?.geoFenceTable?.filterGeofenceIds(ids)
    }
}
