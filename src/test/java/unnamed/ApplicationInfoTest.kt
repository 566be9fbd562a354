/*
 * Sets the first-install and last-update times through the package manager shadow and records a
 * referrer, then checks that ApplicationModule's three suspending getters return exactly those
 * values.
 */
package unnamed

import expo.modules.application.ApplicationModule
import installreferrer.InstallReferrerService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplicationInfoTest {
    @Test
    fun readsTheReferrerAndBothTimes() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            firstInstallTime = 1_000L
            lastUpdateTime = 5_000L
        }
        // Recorded before the module is made, under this package's name.
        InstallReferrerService.record(context.packageName, "utm_source=store")
        val module = ApplicationModule(context)
        runBlocking {
            // One list comparison shows all three values when it fails.
            assertEquals(listOf("utm_source=store", 1_000L, 5_000L), listOf(module.installReferrer(), module.installationTime(), module.lastUpdateTime()))
        }
    }
}
