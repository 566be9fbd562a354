/*
 * Stand-in for the host's module API: records each function a module defines, with its argument
 * and return types, the name of its trampoline and whether it is async.
 */
package io.github.expo.modules.v2.modules

import io.github.expo.modules.v2.types.AnyType

class ModuleBuilder {
    class Function(
        val name: String,
        val argumentTypes: Array<AnyType>,
        val returnType: AnyType,
        val trampoline: String,
        val async: Boolean,
    )

    val functions = LinkedHashMap<String, Function>()

    fun function(name: String, argumentTypes: Array<AnyType>, returnType: AnyType, trampoline: String, async: Boolean) {
        functions[name] = Function(name, argumentTypes, returnType, trampoline, async)
    }
}
