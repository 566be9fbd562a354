/*
 * Errors of the location module: LocationException and ModuleStateException carry a code
 * (0 location permission missing, 8 activity recognition permission missing, 9 geocoding disabled,
 * 10 no geocoder); the geocoding ones stand for a failed lookup.
 */
package unnamed

class LocationException(val code: Int) : Exception("Location error $code")

class ModuleStateException(val code: Int) : IllegalStateException("Location module state error $code")

class GeocodeException : Exception("Could not geocode the address")

class ReverseGeocodeException : Exception("Could not reverse-geocode the location")
