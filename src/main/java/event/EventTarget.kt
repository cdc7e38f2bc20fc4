package event

/** Where an event goes: the name of the transport backend that carries it. */
data class EventTarget(val backendName: String)
