/*
 * Pairs an untyped source with untyped settings.
 */
package wiring

class EntryParts(val source: Any, val settings: Any)
