// Stand-in for Sentry Android's ScreenshotEventProcessor: its static `b` exists in no served build
// of that module. It takes a PNG screenshot of an activity's window.
package io.sentry.android.core

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

open class ScreenshotEventProcessor {
    companion object {
        /** Puts the PNG bytes into ref, leaves it unset when none can be made, and always counts down. */
        @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
        fun b(processor: ScreenshotEventProcessor, ref: AtomicReference<*>, activity: Activity, latch: CountDownLatch) {
            try {
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val bytes = ByteArrayOutputStream()
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)) {
                    (ref as AtomicReference<ByteArray>).set(bytes.toByteArray())
                }
            } catch (e: Throwable) {
                // no screenshot: ref stays as it was
            } finally {
                latch.countDown()
            }
        }
    }
}
