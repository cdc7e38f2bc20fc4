/*
 * Appends pairs to a plain list; runGuarded locks on the store itself, so writes are serialised
 * only when they are made through it.
 */
package storage

import event.EventData
import event.EventTarget

/** Keeps the persisted events, each with its target; tasks run under its guard one at a time. */
class EventStorage {
    val events = mutableListOf<Pair<EventTarget, EventData>>()

    fun runGuarded(task: Runnable) = synchronized(this) { task.run() }

    fun persist(target: EventTarget, event: EventData) {
        events.add(target to event)
    }
}
