package channel

import io.flutter.plugin.common.MethodChannel

/** Holds the channel result that DispatchTask type 1 reports an error through. */
class ErrorLogHolder(val logger: MethodChannel.Result)
