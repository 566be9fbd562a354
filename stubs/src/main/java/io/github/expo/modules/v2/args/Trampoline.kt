/*
 * Stand-in for the host's module API: the host stores a call's arguments under a handle, and a
 * trampoline reads them back in order, then finishes, which frees the handle.
 */
package io.github.expo.modules.v2.args

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object Trampoline {
    private val stored = ConcurrentHashMap<Int, ArrayDeque<Any?>>()
    private val nextHandle = AtomicInteger()

    fun store(values: List<Any?>): Int = nextHandle.incrementAndGet().also { stored[it] = ArrayDeque(values) }

    fun arguments(handle: Int): Arguments =
        Arguments(handle, stored[handle] ?: error("No arguments stored under handle $handle"))

    class Arguments(private val handle: Int, private val values: ArrayDeque<Any?>) {
        fun nextString(): String? = values.removeFirst() as String?

        fun finish() {
            stored.remove(handle)
        }
    }
}
