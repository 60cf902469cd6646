package updates

interface UpdateListener {
    fun requestUpdate()
    fun onItems(tooltip: List<*>)
    fun onStopped()
}
