/*
 * Exercises LocationModule's suspend functions under Robolectric. It covers picking a last-known
 * location across three providers, activity-update registration behind a permission, forward and
 * reverse geocoding through AddressGeocoderShadow, and which error geocoding reports first. Each
 * call is driven with runBlocking and takes its arguments as an array. Robolectric shadows supply
 * the LocationManager fixes and the granted permissions. ActivityUpdatesClient.requested and
 * AddressGeocoderShadow.addresses are static, so they outlive a single test.
 */
package unnamed

import android.Manifest
import android.location.Address
import android.location.Location
import android.location.LocationManager
import expo.modules.location.records.LocationLastKnownOptions
import expo.modules.location.records.ReverseGeocodeLocation
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric supplies the Android framework, and the extra shadow serves the address list that
 * geocodesBothWays fills in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressGeocoderShadow::class])
class LocationCoroutineTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own module, but static
     * lists in other classes are not reset between tests.
     */
    private val module = LocationModule(context, AppContext(context))

    @Test
    fun lastKnownLocationIsTheNewestFixThatMeetsTheOptions() {
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        val now = System.currentTimeMillis()
        fun fix(provider: String, latitude: Double, accuracy: Float, age: Long) {
            manager.setLastKnownLocation(provider, Location(provider).apply {
                this.latitude = latitude; longitude = 4.0; this.accuracy = accuracy; time = now - age
            })
        }
        // With maxAge 30 000 ms and requiredAccuracy 50 m, the GPS fix is too old (60 000 ms) and
        // the network fix too coarse (500 m), so only the passive fix (5 000 ms, 20 m) qualifies,
        // giving latitude 30.
        fix(LocationManager.GPS_PROVIDER, 10.0, 5f, 60_000) // too old
        fix(LocationManager.NETWORK_PROVIDER, 20.0, 500f, 1_000) // newest, too coarse
        fix(LocationManager.PASSIVE_PROVIDER, 30.0, 20f, 5_000)
        val options = LocationLastKnownOptions(maxAge = 30_000.0, requiredAccuracy = 50.0)
        assertEquals(LocationRecord(30.0, 4.0, 20.0, now - 5_000), runBlocking { module.lastKnownLocation(arrayOf(options)) })
        // With no limits the newest fix wins: network, 1 000 ms old, latitude 20, despite its
        // coarse accuracy.
        assertEquals(20.0, (runBlocking { module.lastKnownLocation(arrayOf(LocationLastKnownOptions())) } as LocationRecord).latitude, 0.0)
        // The newest fix is 1 000 ms old, beyond a 100 ms limit, so no location is returned.
        assertNull(runBlocking { module.lastKnownLocation(arrayOf(LocationLastKnownOptions(maxAge = 100.0))) })
    }

    @Test
    fun activityUpdatesNeedThePermissionAndRequestOnlyForTheFirstListener() {
        // Before ACTIVITY_RECOGNITION is granted, the call must fail with code 8 and leave no
        // listener id behind.
        val denied = assertThrows(LocationException::class.java) { runBlocking { module.startActivityUpdates(arrayOf(5)) } }
        assertEquals(8, denied.code)
        assertEquals(emptySet<Int>(), module.activityListenerIds)

        shadowOf(context).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // requested is a companion list shared by every test in the process, so its growth is
        // measured from this count.
        val before = ActivityUpdatesClient.requested.size
        runBlocking {
            module.startActivityUpdates(arrayOf(5))
            module.startActivityUpdates(arrayOf(6))
        }
        // Two listeners but only one more request, so only the first listener triggers
        // requestUpdates.
        assertEquals(before + 1, ActivityUpdatesClient.requested.size)
        assertEquals(setOf(5, 6), module.activityListenerIds)
    }

    @Test
    fun geocodesBothWays() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Both geocoding directions read this same list. The forward lookup is expected to return
        // only the Main Street entry, and the reverse lookup at 41, -88 only Shelbyville.
        AddressGeocoderShadow.addresses = listOf(
            Address(Locale.US).apply { thoroughfare = "Main Street"; locality = "Springfield"; countryCode = "US"; latitude = 40.0; longitude = -89.0 },
            Address(Locale.US).apply { thoroughfare = "Elm Street"; locality = "Shelbyville"; latitude = 41.0; longitude = -88.0 },
        )
        val places = runBlocking { module.geocodeName(arrayOf("Main Street 1")) } as List<*>
        assertEquals(listOf(AddressRecord(40.0, -89.0, null, null, "Main Street", "Springfield", null, null, null, "US")), places)
        val addresses = runBlocking { module.reverseGeocode(arrayOf(ReverseGeocodeLocation(41.0, -88.0))) } as List<*>
        assertEquals(listOf("Shelbyville"), addresses.map { (it as AddressRecord).city })
    }

    @Test
    fun geocodingReportsDisabledBeforeBlocked() {
        // Disabled geocoding must fail with ModuleStateException code 9. This test grants no
        // location permission, so once geocoding is re-enabled, reverse geocoding fails with
        // LocationException code 0 instead.
        module.geocodingDisabled = true
        assertEquals(9, assertThrows(ModuleStateException::class.java) { runBlocking { module.geocodeName(arrayOf("Main Street")) } }.code)
        module.geocodingDisabled = false
        assertEquals(0, assertThrows(LocationException::class.java) {
            runBlocking { module.reverseGeocode(arrayOf(ReverseGeocodeLocation(41.0, -88.0))) }
        }.code)
    }
}
