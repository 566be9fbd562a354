/*
 * Plain stand-in for Google Play services' activity recognition client, which no reachable registry
 * serves: it keeps each requested PendingIntent and reports success through the task's listeners.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import java.util.concurrent.Executor

enum class ClientOptions { NONE }

enum class ApiClientSettings { DEFAULT }

object ListenerExecutors {
    val DEFAULT = Executor { it.run() }
}

fun interface SuccessListener {
    fun onSuccess(result: Any?)
}

fun interface FailureListener {
    fun onFailure(exception: Exception)
}

class UpdatesTask {
    fun addSuccessListener(executor: Executor, listener: SuccessListener): UpdatesTask {
        executor.execute { listener.onSuccess(null) }
        return this
    }

    fun addFailureListener(listener: FailureListener): UpdatesTask = this
}

@Suppress("UNUSED_PARAMETER")
class ActivityUpdatesClient(context: Context, api: String, options: ClientOptions, settings: ApiClientSettings) {
    fun requestUpdates(intent: PendingIntent): UpdatesTask {
        requested.add(intent)
        return UpdatesTask()
    }

    companion object {
        const val CLIENT_API = "ActivityRecognition.API"
        val requested = mutableListOf<PendingIntent>()
    }
}
