/*
 * Guards a wrapped FlowCollector: emit fails with IllegalStateException once release has run, or
 * when it is called from a different Job.
 */
package flowsupport

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

class CheckedCollector(private val collector: FlowCollector<Any?>, private val context: CoroutineContext) :
    FlowCollector<Any?> {
    @Volatile private var released = false

    override suspend fun emit(value: Any?) {
      check(!released) { "Emission after the flow's collection ended" }
      // Jobs are compared by identity; if neither context holds a Job, both sides are null and the
      // check passes.
      check(currentCoroutineContext()[Job] === context[Job]) { "Emission from another coroutine than the collector's" }
      collector.emit(value)
    }

    fun release() { released = true }
}
