/*
 * Holds a fixed array of profile files, along with small state and event interfaces; EventSource
 * passes only the event name to its listener.
 */
package media

import common.ProfileFile

class FileSet(private vararg val files: ProfileFile?) {
    val count: Int get() = files.size

    fun get(i: Int): ProfileFile? { return files[i] }
}

interface StateHolder

interface StateSink {
    fun onClosed(holder: StateHolder?)
}

class EventSource(private val listener: (String) -> Unit) {
    fun send(target: Any?, name: String, data: Any?, extra: Any?, flags: Int) { listener(name) }
}
