// Stand-in for the Flutter engine's MethodChannel and MethodCall, which are not served on Maven
// Central. The handler is kept by the messenger under the channel's name.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}

/**
 * Arguments that are not a map give null here; Flutter's argument() also reads a JSONObject and
 * throws ClassCastException for anything else.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** Reads key from a map of arguments; null when it is absent or the arguments are no map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
