/*
 * Wraps an EventSource that is used to send update events.
 */
package tracking

import media.EventSource

class UpdateSource(val events: EventSource)
