// Stand-in for Sentry Android's ScreenshotUtils: its static `a` exists in no served build of that
// module. It draws a view onto a canvas.
package io.sentry.android.core.internal.util

import android.graphics.Canvas
import android.view.View

import io.sentry.ILogger
import io.sentry.SentryLevel

import java.util.concurrent.CountDownLatch

class ScreenshotUtils {
    companion object {
        fun a(view: View, canvas: Canvas, logger: ILogger, latch: CountDownLatch) {
            try {
                view.draw(canvas)
            } catch (e: Throwable) {
                logger.log(SentryLevel.ERROR, "Taking screenshot failed.", e)
            } finally {
                latch.countDown()
            }
        }
    }
}
