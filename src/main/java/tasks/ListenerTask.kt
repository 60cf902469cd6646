/*
 * A Runnable that hands its stored exception to its listener; kind is only carried and is never
 * read here.
 */
package tasks

class ListenerTask(val kind: Int, private val listener: (Exception) -> Unit, private val exception: Exception) : Runnable {
    override fun run() { listener(exception) }
}
