/*
 * Holds a ProcessState in a volatile field that the shared updater can change atomically with
 * compare-and-set.
 */
package atomics

import process.ProcessState
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class StateRef(@Volatile @JvmField var value: ProcessState) {
    companion object {
      @JvmField val VALUE_UPDATER: AtomicReferenceFieldUpdater<StateRef, ProcessState> =
        AtomicReferenceFieldUpdater.newUpdater(StateRef::class.java, ProcessState::class.java, "value")
    }
}
