// Stand-in do embedding do Flutter (io.flutter), que nenhum registro serve aqui: só os membros
// que o app chama. Nenhum Dart roda; ver o README.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

/**
 * Activity com um engine: o guardado no cache sob [getCachedEngineId] (que sobrevive a ela) ou
 * um próprio, destruído junto com ela.
 */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    open fun getCachedEngineId(): String? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = getCachedEngineId()
        val engine = if (id == null) {
            FlutterEngine(this)
        } else {
            checkNotNull(FlutterEngineCache.getInstance().get(id)) {
                "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '$id'"
            }
        }
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        if (getCachedEngineId() == null) flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
