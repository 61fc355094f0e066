package com.pritanor.android.geofence

/**
 * A named set of geofences; the fences of a group are stored with its id.
 */
data class GeoFenceGroup(val id: String)
