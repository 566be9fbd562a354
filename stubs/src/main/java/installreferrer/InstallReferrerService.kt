/*
 * Plain stand-in for the app store's install-referrer service: it answers the referrer recorded for
 * a package, and an error when it holds none.
 */
package installreferrer

object InstallReferrerService {
    private val referrers = HashMap<String, String>()

    fun record(packageName: String, referrer: String) {
        referrers[packageName] = referrer
    }

    fun referrerOf(packageName: String): String =
        referrers[packageName] ?: throw IllegalStateException("No install referrer recorded for $packageName")
}
