// Stand-in for the Flutter engine's DartExecutor: the messenger that keeps each channel's handler
// by its name, so that the Dart side (here, a test or the example) can reach it.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's DartExecutor also sends messages; this one only stores handlers.
 */
class DartExecutor : BinaryMessenger {
    val handlers = HashMap<String, Any>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}
