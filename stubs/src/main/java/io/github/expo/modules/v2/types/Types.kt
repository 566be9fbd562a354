/*
 * Stand-in for the host's module API: the types of a function's arguments and result. The host
 * converts each argument it is given to the declared type.
 */
package io.github.expo.modules.v2.types

class AnyType(val descriptor: TypeDescriptor, val nullable: Boolean)

sealed class TypeDescriptor(val javaType: Class<*>) {
    object Int : TypeDescriptor(kotlin.Int::class.javaObjectType) {
        override fun convert(value: Any?): Any? = (value as Number).toInt()
    }

    class Simple(type: Class<*>, val nullable: Boolean) : TypeDescriptor(type)

    open fun convert(value: Any?): Any? = javaType.cast(value)
}

object CommonDescriptors {
    val STRING = TypeDescriptor.Simple(String::class.java, false)
}
