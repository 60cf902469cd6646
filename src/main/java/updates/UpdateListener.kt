/*
 * Declares callbacks for update requests, received items and stopping.
 */
package updates

interface UpdateListener {
    fun requestUpdate()
    fun onItems(items: List<*>)
    fun onStopped()
}
