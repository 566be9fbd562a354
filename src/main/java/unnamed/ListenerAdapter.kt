/*
 * Adapts a Kotlin function to a task's success listener; kind tells which callback it stands for.
 */
package unnamed

class ListenerAdapter(val kind: Int, private val fn: (Any?) -> Unit) : SuccessListener {
    override fun onSuccess(result: Any?) = fn(result)
}
