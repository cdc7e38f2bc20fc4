package event

/** An event to schedule; backend is set once a transport backend has decorated it. */
data class EventData(val payload: String, val backend: String? = null)
