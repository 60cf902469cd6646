/*
 * Posts a Runnable to the main looper, creating a new Handler on every call.
 */
package threading

import android.os.Handler
import android.os.Looper

object MainThread {
    fun post(task: Runnable) { Handler(Looper.getMainLooper()).post(task) }
}
