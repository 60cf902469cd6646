/*
 * Declares an empty AppSettings class with no state or behavior.
 */
package settings

class AppSettings
