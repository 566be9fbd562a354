/*
 * Small working replacement for expo-application's module, whose Android code needs the Expo and
 * React Native runtime: the install referrer from the store's install-referrer service, and the
 * installation and last update times (milliseconds) from the app's own package info.
 */
package expo.modules.application

import android.content.Context
import installreferrer.InstallReferrerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApplicationModule(private val context: Context) {
    private suspend fun packageInfo() = withContext(Dispatchers.IO) {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }

    suspend fun getInstallReferrerAsync(): String = InstallReferrerService.referrerOf(context.packageName)

    suspend fun getInstallationTimeAsync(): Long = packageInfo().firstInstallTime

    suspend fun getLastUpdateTimeAsync(): Long = packageInfo().lastUpdateTime
}
