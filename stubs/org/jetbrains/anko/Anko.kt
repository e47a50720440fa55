// Stand-in for Anko (not served by any reachable registry): logging through android.util.Log,
// background work on a thread pool, and UI work posted to the main looper.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.Future

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message?.toString() ?: "null")
}

class AnkoAsyncContext<T>(val receiver: T)

private val backgroundExecutor = Executors.newCachedThreadPool { task -> Thread(task, "anko-async").apply { isDaemon = true } }

/** Runs the task on a background thread; what it throws is logged, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            Log.e("AnkoAsync", "Background task failed", t)
        }
    }
}

/** Runs f on the main thread: at once when called there, else posted to the main looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f()
    } else {
        Handler(Looper.getMainLooper()).post { f() }
    }
}
