/*
 * Stand-in for the host's module API: the Android Context the host handed to the module.
 */
package io.github.expo.modules.v2.react

import android.content.Context
import io.github.expo.modules.v2.Module

fun Module.getAndroidContext(): Context = androidContext ?: error("The module is not loaded by a host")
