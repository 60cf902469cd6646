/*
 * Models a profile session over several sections, and each section must have its FileSet assigned
 * before use, or checkPrepared throws IllegalStateException. The session sets pendingCount to the
 * number of sections and keeps a callback for ready and closed events.
 */
package sessions

import media.FileSet
import media.StateHolder

class ProfileSession(val sections: List<ProfileSection>, val callback: Callback) {
    var pendingCount = sections.size
    lateinit var fileSet: FileSet

    interface Callback {
      fun onReady(session: ProfileSession)

      fun onClosed(session: ProfileSession)
    }
}

class ProfileSection : StateHolder {
    lateinit var fileSet: FileSet

    fun checkPrepared() { check(::fileSet.isInitialized) { "Section is not prepared" } }
}

class SectionSettings(val count: Int, val ratio: Float, val enabled: Boolean)
