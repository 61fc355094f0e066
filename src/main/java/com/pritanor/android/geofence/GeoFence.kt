package com.pritanor.android.geofence

/**
 * A circular region: its centre in degrees and its radius in metres.
 */
data class GeoFence(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float
)
