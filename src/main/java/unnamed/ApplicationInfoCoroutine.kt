/*
 * Thin suspending wrappers over the application module's async install referrer, install time and
 * update time getters.
 */
package unnamed

import expo.modules.application.ApplicationModule

internal suspend fun ApplicationModule.installReferrer(): Any? = getInstallReferrerAsync()

internal suspend fun ApplicationModule.installationTime(): Any? = getInstallationTimeAsync()

internal suspend fun ApplicationModule.lastUpdateTime(): Any? = getLastUpdateTimeAsync()
