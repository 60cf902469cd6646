/*
 * Declares an empty Repository class with no state or behavior.
 */
package repo

class Repository
