package refs

import kotlinx.coroutines.flow.MutableStateFlow
import process.ProcessState

object StateFlowFactory {
    fun create(initial: ProcessState): MutableStateFlow<ProcessState> { return MutableStateFlow(initial) }
}
