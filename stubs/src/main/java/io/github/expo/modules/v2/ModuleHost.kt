/*
 * Stand-in for the host app, which no registry serves: loads modules through their definitions,
 * hands them the Android Context, and calls a registered function by name the way the host's
 * trampolines take it: no argument as (handle), one Int as (value, handle), otherwise as (stored
 * arguments handle, handle). call waits for the call to settle and returns its result or throws
 * its error.
 */
package io.github.expo.modules.v2

import android.content.Context
import io.github.expo.modules.v2.args.Trampoline
import io.github.expo.modules.v2.async.PromiseHandle
import io.github.expo.modules.v2.modules.ModuleBuilder
import io.github.expo.modules.v2.types.TypeDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

class ModuleHost(private val context: Context) {
    private val modules = HashMap<String, Pair<Module, ModuleBuilder>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun load(module: Module): String {
        module.androidContext = context
        val builder = ModuleBuilder()
        val name = module.`define$ExpoModulesV2`(builder)
        modules[name] = module to builder
        return name
    }

    fun call(moduleName: String, functionName: String, vararg args: Any?): Any? {
        val (module, builder) = modules[moduleName] ?: error("No module named $moduleName")
        val function = builder.functions[functionName] ?: error("$moduleName has no function $functionName")
        val values = function.argumentTypes.mapIndexed { i, type -> type.descriptor.convert(args.getOrNull(i)) }
        val trampoline = module.javaClass.methods.first { it.name == function.trampoline }
        val handle = PromiseHandle(scope)
        when {
            values.isEmpty() -> trampoline.invoke(module, handle)
            values.size == 1 && function.argumentTypes[0].descriptor == TypeDescriptor.Int ->
                trampoline.invoke(module, values[0], handle)
            else -> trampoline.invoke(module, Trampoline.store(values), handle)
        }
        return runBlocking { handle.await() }
    }
}
