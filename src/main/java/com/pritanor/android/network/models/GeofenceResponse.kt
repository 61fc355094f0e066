/*
 * Result of the geofence API call; GeofenceResponseParser sets only its response code.
 */
package com.pritanor.android.network.models

internal class GeofenceResponse : ApiResponse()
