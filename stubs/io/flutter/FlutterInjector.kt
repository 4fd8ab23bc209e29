// Stand-in do embedding do Flutter (io.flutter), que nenhum registro serve aqui: só os membros
// que o app chama. Nenhum Dart roda; ver o README.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

/** Ponto único de onde o app tira o [FlutterLoader]. */
class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instancia = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instancia
    }
}
