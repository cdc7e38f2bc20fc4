// Stand-in for the Flutter engine's BinaryMessenger, which is not served on Maven Central.
// No codec: a channel registers its handler under its name, and values pass as they are.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Flutter's takes a BinaryMessageHandler here.
     */
    fun setMessageHandler(channel: String, handler: Any?)
}
