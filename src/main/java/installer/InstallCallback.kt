/*
 * Declares callbacks for install diagnostics, list checks and result codes.
 */
package installer

interface InstallCallback {
    fun logDiagnostic()
    fun checkLists(profiles: List<*>, wasCompressed: List<*>, errors: List<*>)
    fun onResultCode(code: Int, data: Any?)
}
