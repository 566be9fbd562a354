/*
 * The listener-based Geocoder calls of API 33 and later, at most MAX_RESULTS addresses each, and the
 * listeners that resume the waiting coroutine with the same records as the blocking path, or with
 * the path's exception on error.
 */
package unnamed

import android.location.Address
import android.location.Geocoder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

object Api33Geocoding {
    const val MAX_RESULTS = 5

    fun findByName(geocoder: Geocoder, name: String, listener: Geocoder.GeocodeListener) =
        geocoder.getFromLocationName(name, MAX_RESULTS, listener)

    fun findByLocation(geocoder: Geocoder, latitude: Double, longitude: Double, listener: Geocoder.GeocodeListener) =
        geocoder.getFromLocation(latitude, longitude, MAX_RESULTS, listener)
}

class NameGeocodeListener(
    private val cont: CancellableContinuation<Any?>,
    private val module: LocationModule,
) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) = cont.resume(addresses.map(module::geocodeFromAddress))

    override fun onError(errorMessage: String?) = cont.resumeWithException(GeocodeException())
}

class LocationGeocodeListener(private val cont: CancellableContinuation<Any?>) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) = cont.resume(addresses.map(::AddressRecord))

    override fun onError(errorMessage: String?) = cont.resumeWithException(ReverseGeocodeException())
}
