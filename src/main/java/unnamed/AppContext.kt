/*
 * The modules' app context: its cache directory and its permissions checker.
 */
package unnamed

import android.content.Context
import java.io.File

class AppContext(private val context: Context) {
    val permissions = PermissionsChecker(context)

    val cacheDirectory: File get() = context.cacheDir
}
