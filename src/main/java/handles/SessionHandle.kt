/*
 * Declares two empty marker classes for session handles and session defaults.
 */
package handles

class SessionHandle

class SessionDefaults
