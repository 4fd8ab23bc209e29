/*
 * Flutter host activity that, after the default engine setup, passes itself and the engine's
 * binary messenger to LockscreenChannel.register.
 */
package br.com.zalvovo

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        LockscreenChannel.register(this, flutterEngine.dartExecutor.binaryMessenger)
    }
}
