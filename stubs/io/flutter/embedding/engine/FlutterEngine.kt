// Stand-in for the Flutter engine, which is not served on Maven Central: it holds only the
// DartExecutor that the channels are registered on.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Flutter's engine takes a Context; this one takes none.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
