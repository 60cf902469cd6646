/*
 * Forwards emissions to a downstream collector; kind 2 unwraps DataValue payloads and drops every
 * other value, while other kinds pass values through unchanged.
 */
package mapping

import kotlinx.coroutines.flow.FlowCollector
import store.DataValue

class Mapper(private val collector: FlowCollector<Any?>, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
      when (kind) {
        2 -> if (value is DataValue) collector.emit(value.value)
        else -> collector.emit(value)
      }
    }
}
