/*
 * Suspending entry points for the location module read their untyped argument array and either
 * delegate to module helpers or turn callback-based Android APIs into coroutines. Activity updates
 * share the module's activityListenerIds, which decides when the single platform request is made.
 * Both geocoding paths run the same three guards in the same order. They then use the
 * listener-based geocoder on API 33+, or move a blocking call onto the IO dispatcher.
 */
package unnamed

import android.Manifest
import android.location.Geocoder
import android.location.Location
import android.os.Build
import expo.modules.location.records.LocationLastKnownOptions
import expo.modules.location.records.ReverseGeocodeLocation
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun LocationModule.lastKnownLocation(args: Array<Any?>): Any? {
    // A missing or wrongly typed first argument fails here with an index or cast exception before
    // any lookup.
    val options = args[0] as LocationLastKnownOptions
    return getLastKnownLocation(options)
}

/**
 * Registers the listener id from [args]; the first registered listener also
 * requests activity updates for the module's pending intent.
 */
internal suspend fun LocationModule.startActivityUpdates(args: Array<Any?>): Any? {
    val listenerId = (args[0] as Number).toInt()
    // Below Q the permission counts as granted.
    val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        appContext.permissions.arePermissionsGranted(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION))
    } else {
        true
    }
    if (!hasPermission) {
        throw LocationException(8)
    }
    // Only the change from no listeners to one makes the platform request: registering 5 and then
    // 6 requests once, and 6 returns right after being added.
    val wasEmpty = activityListenerIds.isEmpty()
    // The id is added before the request completes, and the failure listener removes it, so a
    // failed request leaves no id behind.
    activityListenerIds.add(listenerId)
    if (!wasEmpty) {
        return Unit
    }
    prepareActivityUpdates()
    val intent = createActivityPendingIntent()
    // suspendCoroutine does not react to cancellation, so the caller waits until the task reports
    // success or failure.
    suspendCoroutine<Unit> { cont ->
        val task = ActivityUpdatesClient(
            mContext,
            ActivityUpdatesClient.CLIENT_API,
            ClientOptions.NONE,
            ApiClientSettings.DEFAULT,
        ).requestUpdates(intent)
        val onSuccess = { _: Any? -> cont.resume(Unit) }
        task.addSuccessListener(ListenerExecutors.DEFAULT, ListenerAdapter(1, onSuccess))
        task.addFailureListener { exception ->
            activityListenerIds.remove(listenerId)
            cont.resumeWithException(exception)
        }
    }
    return Unit
}

/**
 * Forward-geocodes the address in [args]. API 33+ uses the listener-based
 * geocoder, older devices run on the IO dispatcher.
 */
internal suspend fun LocationModule.geocodeName(args: Array<Any?>): Any? {
    val address = args[0] as String
    if (geocodingDisabled) {
        throw ModuleStateException(9)
    }
    if (isGeocodingBlocked()) {
        throw LocationException(0)
    }
    // The guards run in this order, so a disabled module reports its state error even when no
    // geocoder is present.
    if (!Geocoder.isPresent()) {
        throw LocationException(10)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return suspendCancellableCoroutine { cont ->
            Api33Geocoding.findByName(
                Geocoder(mContext, Locale.getDefault()),
                address,
                NameGeocodeListener(cont, this@geocodeName),
            )
        }
    }
    // Before API 33 getFromLocationName blocks, hence the IO dispatcher; a null list yields null
    // rather than an empty list, and any failure becomes GeocodeException without its cause.
    return withContext(Dispatchers.IO) {
        try {
            @Suppress("DEPRECATION")
            Geocoder(mContext, Locale.getDefault()).getFromLocationName(address, maxResults)
                ?.map { geocodeFromAddress(it) }
        } catch (e: Exception) {
            throw GeocodeException()
        }
    }
}

/**
 * Reverse-geocodes the latitude/longitude pair in [args]. API 33+ uses the
 * listener-based geocoder, older devices run on the IO dispatcher.
 */
internal suspend fun LocationModule.reverseGeocode(args: Array<Any?>): Any? {
    val reverseGeocodeLocation = args[0] as ReverseGeocodeLocation
    if (geocodingDisabled) {
        throw ModuleStateException(9)
    }
    if (isGeocodingBlocked()) {
        throw LocationException(0)
    }
    if (!Geocoder.isPresent()) {
        throw LocationException(10)
    }
    val location = Location("").apply {
        latitude = reverseGeocodeLocation.latitude
        longitude = reverseGeocodeLocation.longitude
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return suspendCancellableCoroutine { cont ->
            Api33Geocoding.findByLocation(
                Geocoder(mContext, Locale.getDefault()),
                location.latitude,
                location.longitude,
                LocationGeocodeListener(cont),
            )
        }
    }
    // Same blocking pattern as forward geocoding, with at most maxResults addresses mapped through
    // geocodeFromAddress; failures become ReverseGeocodeException.
    return withContext(Dispatchers.IO) {
        try {
            @Suppress("DEPRECATION")
            Geocoder(mContext, Locale.getDefault())
                .getFromLocation(location.latitude, location.longitude, maxResults)
                ?.map { geocodeFromAddress(it) }
        } catch (e: Exception) {
            throw ReverseGeocodeException()
        }
    }
}
