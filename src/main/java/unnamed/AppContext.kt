/*
 * The modules' app context: c() is the cache directory, g() the permissions checker.
 */
package unnamed

import android.content.Context
import java.io.File

class AppContext(private val context: Context) {
    private val permissions = PermissionsChecker(context)

    fun c(): File = context.cacheDir

    fun g(): PermissionsChecker = permissions
}
