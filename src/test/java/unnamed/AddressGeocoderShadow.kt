package unnamed

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Geocoder shadow whose answers hold for every instance: Robolectric's own keeps them per
// instance, and the module makes a new Geocoder for each call.
@Implements(Geocoder::class)
class AddressGeocoderShadow {
    @Implementation
    protected fun getFromLocationName(name: String, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(addresses.filter { name.startsWith(it.thoroughfare) }.take(maxResults))

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(addresses.filter { it.latitude == latitude && it.longitude == longitude }.take(maxResults))

    companion object {
        var addresses: List<Address> = emptyList()

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}
