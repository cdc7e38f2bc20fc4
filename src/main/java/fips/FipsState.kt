/*
 * A process-wide singleton whose flag is atomic, so a change made on one thread is seen by every
 * other.
 */
package fips

import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

/** Whether FIPS mode is on (off at start), and the logger of the FIPS checks. */
object FipsState {
    val enabled = AtomicBoolean(false)
    val logger: Logger = Logger.getLogger("fips")
}
