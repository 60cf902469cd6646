/*
 * Declares an empty EntrySource class with no state or behavior.
 */
package sources

class EntrySource
