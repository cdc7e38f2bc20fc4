/*
 * Starts the Flutter app and, while the engine is being configured, builds the billing plug-in on
 * that engine's messenger.
 */
package app

import billing.BillingPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The app's start: registers the billing plug-in on the engine's channels. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The plug-in gets the activity only by calling this lambda, never as a stored reference.
        BillingPlugin({ this }, flutterEngine.dartExecutor.binaryMessenger)
    }
}
