/*
 * Fetches the handlers that the plug-in registered on the messenger and calls them directly, with
 * no codec between, so a test sees the plug-in's raw maps and lists. Method answers collect in a
 * Reply, and stream events collect in the list that listen returns. Because an answer may be
 * posted to the main looper, send can leave it pending until idle runs.
 */
package app

import android.os.Looper

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the plug-in's channels through the engine's messenger. */
class DartSide(private val messenger: DartExecutor) {
    /** Sends a call and keeps its answers, without letting the main looper run. */
    fun send(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // The cast throws if nothing, or the wrong kind of handler, is registered under this name,
        // so the plug-in must be built first.
        val handler = messenger.handlers["daqiq/billing"] as MethodChannel.MethodCallHandler
        // The Reply itself is handed over as the result, so every answer lands in its list.
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Sends a call, then idles the main looper so that every posted reply arrives. */
    fun call(method: String, arguments: Any? = null): Reply = send(method, arguments).also { idle() }

    /** Listens on the updates stream; the list collects each update. */
    fun listen(): MutableList<Any?> {
        val updates = mutableListOf<Any?>()
        // The plug-in must register a stream handler under this second name for updates to be
        // delivered.
        val handler = messenger.handlers["daqiq/billing/updates"] as EventChannel.StreamHandler
        handler.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                updates.add(event)
            }
        })
        return updates
    }

    /**
     * Runs every task queued on the main looper right now, including answers the plug-in posted
     * there.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Records every outcome in arrival order, so a test can tell a missing answer (an empty list) from
 * a doubled one.
 */
class Reply : MethodChannel.Result {
    /**
     * A data class, so expected errors compare by value in assertEquals.
     */
    data class Error(val code: String, val message: String?, val details: Any?)

    val answers = mutableListOf<Any?>()

    override fun success(result: Any?) {
        answers.add(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers.add(Error(errorCode, errorMessage, errorDetails))
    }

    override fun notImplemented() {
        // Stored as a plain string, so it cannot be told apart from a success whose value is that
        // same string.
        answers.add("notImplemented")
    }
}
