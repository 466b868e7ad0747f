/*
 * Caches the last known network location; currentLocation stays null until updateCurrentLocation
 * runs, and is set to null again when the service is missing or permission is denied.
 */
package com.belrorix.adkit.util

import android.content.Context
import android.location.Location
import android.location.LocationManager

class AdKitLocationManager(private val context: Context) {
    var currentLocation: Location? = null

    fun updateCurrentLocation() {
        currentLocation = try {
            context.getSystemService(LocationManager::class.java)?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
    }
}
