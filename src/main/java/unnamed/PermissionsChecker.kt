/*
 * Tells whether the app holds every one of a set of permissions, through the Context's checks.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager

class PermissionsChecker(private val context: Context) {
    fun arePermissionsGranted(permissions: Array<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
