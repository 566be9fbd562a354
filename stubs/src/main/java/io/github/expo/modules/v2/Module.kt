/*
 * Stand-in for the host's module API (no registry serves it): a module describes its functions to
 * a ModuleBuilder and gets its Android Context from the host that loads it.
 */
package io.github.expo.modules.v2

import android.content.Context
import io.github.expo.modules.v2.modules.ModuleBuilder

abstract class Module {
    internal var androidContext: Context? = null

    abstract fun `define$ExpoModulesV2`(builder: ModuleBuilder): String
}
