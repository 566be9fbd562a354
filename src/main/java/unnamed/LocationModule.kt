/*
 * State and helpers of the location module that its suspending entry points use: the ids of the
 * activity-update listeners, the pending intent that activity updates are delivered to, the
 * geocoding guards, and the records that last-known fixes and geocoder addresses become.
 */
package unnamed

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.LocationManager
import expo.modules.location.records.LocationLastKnownOptions

data class LocationRecord(val latitude: Double, val longitude: Double, val accuracy: Double, val timestamp: Long)

data class AddressRecord(
    val latitude: Double,
    val longitude: Double,
    val name: String?,
    val streetNumber: String?,
    val street: String?,
    val city: String?,
    val region: String?,
    val postalCode: String?,
    val country: String?,
    val isoCountryCode: String?,
) {
    constructor(a: Address) : this(
        a.latitude, a.longitude, a.featureName, a.subThoroughfare, a.thoroughfare, a.locality,
        a.adminArea, a.postalCode, a.countryName, a.countryCode,
    )
}

class LocationModule(val mContext: Context, val appContext: AppContext) {
    val activityListenerIds = mutableSetOf<Int>()
    var geocodingDisabled = false
    val maxResults = Api33Geocoding.MAX_RESULTS

    private fun activityIntent() = Intent(ACTIVITY_UPDATES_ACTION).setPackage(mContext.packageName)

    // Drops a pending intent left by an earlier request, so that the new request gets a fresh one.
    fun prepareActivityUpdates() {
        PendingIntent.getBroadcast(
            mContext, 0, activityIntent(), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )?.cancel()
    }

    fun createActivityPendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        mContext, 0, activityIntent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    fun isGeocodingBlocked(): Boolean =
        !appContext.permissions.arePermissionsGranted(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))

    fun getLastKnownLocation(options: LocationLastKnownOptions): LocationRecord? {
        val manager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val now = System.currentTimeMillis()
        return manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }
            .filter { fix -> options.maxAge?.let { now - fix.time <= it } ?: true }
            .filter { fix -> options.requiredAccuracy?.let { fix.accuracy <= it } ?: true }
            .maxByOrNull { it.time }
            ?.let { LocationRecord(it.latitude, it.longitude, it.accuracy.toDouble(), it.time) }
    }

    fun geocodeFromAddress(address: Address): AddressRecord = AddressRecord(address)

    companion object {
        const val ACTIVITY_UPDATES_ACTION = "unnamed.ACTIVITY_UPDATES"
    }
}
