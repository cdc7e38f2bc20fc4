// Stand-in for Sentry Android's FirstDrawDoneListener: its static `b` exists in no served build of
// that module. It gives a window its callback back and runs a step after the next draw.
package io.sentry.android.core.internal.util

import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import android.view.Window

import io.sentry.android.core.BuildInfoProvider

class FirstDrawDoneListener {
    companion object {
        /** The step and the listener's removal are posted: a draw listener may not remove itself. */
        @Suppress("UNUSED_PARAMETER")
        fun b(window: Window, callback: Window.Callback, runnable: Runnable, buildInfo: BuildInfoProvider) {
            window.callback = callback
            val handler = Handler(Looper.getMainLooper())
            window.decorView.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
                var drawn = false

                override fun onDraw() {
                    if (drawn) return
                    drawn = true
                    handler.post {
                        window.decorView.viewTreeObserver.removeOnDrawListener(this)
                        runnable.run()
                    }
                }
            })
        }
    }
}
