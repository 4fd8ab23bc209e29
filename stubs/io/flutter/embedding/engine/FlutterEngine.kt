// Stand-in do embedding do Flutter (io.flutter), que nenhum registro serve aqui: só os membros
// que o app chama. Nenhum Dart roda; ver o README.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/** Engine sem Dart: um [DartExecutor] com o seu messenger. */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    /** Engine destruído não leva mais chamada a nenhum dos lados. */
    fun destroy() {
        dartExecutor.binaryMessenger.desligar()
    }
}

/** Engines guardados por id, para sobreviverem a quem os criou. */
class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun get(id: String): FlutterEngine? = engines[id]

    fun put(id: String, engine: FlutterEngine) {
        engines[id] = engine
    }

    fun remove(id: String) {
        engines.remove(id)
    }

    companion object {
        private val instancia = FlutterEngineCache()

        @JvmStatic
        fun getInstance(): FlutterEngineCache = instancia
    }
}
