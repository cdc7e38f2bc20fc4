/*
 * Runs MainActivity through Robolectric's setup, which drives the lifecycle that configures the
 * engine and so builds the plug-in. It then checks one call end to end, idling the looper so the
 * answer arrives.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startedActivityAnswersIsAvailableThroughTheChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor)

        assertEquals(listOf(true), dart.call("isAvailable").answers)
    }
}
