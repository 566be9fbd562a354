/*
 * Stand-in for the host's module API: a pending call. launch runs the function's suspend block and
 * settles the call with its result, checked against the declared return type, or with its error.
 */
package io.github.expo.modules.v2.async

import io.github.expo.modules.v2.types.TypeDescriptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PromiseHandle(private val scope: CoroutineScope) {
    private val settled = CompletableDeferred<Any?>()

    fun launch(returnType: TypeDescriptor, nullable: Boolean, block: suspend () -> Any?) {
        scope.launch {
            try {
                val result = block()
                if (result == null && !nullable) error("A function declared non-null returned null")
                settled.complete(returnType.javaType.cast(result))
            } catch (e: Throwable) {
                settled.completeExceptionally(e)
            }
        }
    }

    suspend fun await(): Any? = settled.await()
}
