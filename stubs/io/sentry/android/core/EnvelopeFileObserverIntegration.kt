// Stand-in for Sentry Android's EnvelopeFileObserverIntegration: its static `a` exists in no served
// build of that module. It watches an outbox folder and hands each envelope written there to
// io.sentry's own OutboxSender.
package io.sentry.android.core

import android.os.FileObserver

import io.sentry.IScopes
import io.sentry.OutboxSender
import io.sentry.SentryOptions

import java.io.File

open class EnvelopeFileObserverIntegration {
    var observer: FileObserver? = null

    companion object {
        /**
         * Reacts to MODIFY as well as CLOSE_WRITE, as Robolectric's FileObserver reports no CLOSE_WRITE:
         * an envelope file is read at its first write, so it is to be written whole in one write. The
         * sender skips files it has already queued and deletes each once it is handed on.
         */
        fun a(integration: EnvelopeFileObserverIntegration, scopes: IScopes, options: SentryOptions, path: String) {
            val sender = OutboxSender(
                scopes,
                options.envelopeReader,
                options.serializer,
                options.logger,
                options.flushTimeoutMillis,
                options.maxQueueSize,
            )
            @Suppress("DEPRECATION")
            val observer = object : FileObserver(path, CLOSE_WRITE or MODIFY) {
                override fun onEvent(event: Int, file: String?) {
                    // Sentry's observer sends only the file that was named; this one goes over the
                    // whole folder on each event.
                    if (file != null) sender.processDirectory(File(path))
                }
            }
            integration.observer = observer
            observer.startWatching()
        }
    }
}
