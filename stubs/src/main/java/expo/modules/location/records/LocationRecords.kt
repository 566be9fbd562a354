/*
 * Stand-ins for expo-location's argument records: the options of a last-known-location lookup
 * (maximum age in milliseconds, required accuracy in metres) and a location to reverse-geocode.
 */
package expo.modules.location.records

class LocationLastKnownOptions(val maxAge: Double? = null, val requiredAccuracy: Double? = null)

class ReverseGeocodeLocation(val latitude: Double, val longitude: Double)
