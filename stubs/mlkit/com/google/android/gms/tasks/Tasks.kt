// Stands in for Play services' tasks (com.google.android.gms.tasks), as far as the app's OCR uses them:
// a task runs its work on a thread of its own, and Tasks.await waits for it. The work itself is ML Kit's
// stand-in, which hands it to Debian's tesseract.
package com.google.android.gms.tasks

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class Task<T> internal constructor(work: () -> T) {
    internal val future = FutureTask(Callable { work() }).also { Thread(it, "task").apply { isDaemon = true }.start() }
}

object Tasks {
    /** The task's result; a failed task throws ExecutionException, one still running after [timeout]
     *  TimeoutException, and is then cancelled so its work stops. */
    @JvmStatic
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = try {
        task.future.get(timeout, unit)
    } catch (e: TimeoutException) {
        task.future.cancel(true)
        throw e
    }
}
