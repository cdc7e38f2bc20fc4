/*
 * Defers one write: run appends the event, exactly as given, to the store it reaches through the
 * scheduler, and it neither decorates the event nor looks up a backend.
 */
package app.task

import event.EventData
import event.EventTarget

/** Run under the store's guard: persists the decorated event for its target. kind 0 is the one step. */
class SchedulerTask(
    private val scheduler: EventScheduler,
    private val target: EventTarget,
    private val event: EventData,
    @Suppress("unused") private val kind: Int,
) : Runnable {
    override fun run() {
        scheduler.eventStore.persist(target, event)
    }
}
