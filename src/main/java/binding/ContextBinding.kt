/*
 * Carries a Context together with an integer flag set and a bound marker.
 */
package binding

import android.content.Context

class ContextBinding(val context: Context, val flags: Int, val bound: Boolean)
