package com.pritanor.android.geofence

/**
 * A stored geofence together with the id of the group it was saved under.
 */
data class GeoFenceDetails(
    val id: String,
    val groupId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float
)
