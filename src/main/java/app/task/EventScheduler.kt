/*
 * Holds the backend registry and the event store together and gives them one logger named after
 * the class, which tests hook to read the warnings logged.
 */
package app.task

import storage.EventStorage
import transport.BackendRegistry

import java.util.logging.Logger

/** Schedules events (DispatchTask type 0) through the registered transport backends into eventStore. */
class EventScheduler(val backendRegistry: BackendRegistry, val eventStore: EventStorage) {
    companion object {
        val LOGGER: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
