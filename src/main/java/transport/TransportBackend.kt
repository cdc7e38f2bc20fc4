/*
 * The registry finds a backend by name, and that backend returns a copy of the event stamped with
 * its own name.
 */
package transport

import event.EventData

/** A transport backend known by its name; it marks each event it decorates with that name. */
class TransportBackend(val name: String) {
    fun decorate(event: EventData): EventData = event.copy(backend = name)
}

class BackendRegistry(backends: List<TransportBackend>) {
    /**
     * If two backends share a name, associateBy keeps the later one.
     */
    private val byName = backends.associateBy { it.name }

    fun findBackend(name: String): TransportBackend? = byName[name]
}
