/*
 * Holds two exception listeners, a primary one and a secondary one.
 */
package reporting

class ErrorHub(val primaryListener: (Exception) -> Unit, val secondaryListener: (Exception) -> Unit)
