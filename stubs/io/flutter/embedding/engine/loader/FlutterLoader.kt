// Stand-in do embedding do Flutter (io.flutter), que nenhum registro serve aqui: só os membros
// que o app chama. Nenhum Dart roda; ver o README.
package io.flutter.embedding.engine.loader

import android.content.Context

/** Carregador do bundle Dart: aqui só guarda em que passo da inicialização está. */
class FlutterLoader {
    private var iniciado = false
    private var completo = false

    fun initialized(): Boolean = completo

    fun startInitialization(context: Context) {
        iniciado = true
    }

    fun ensureInitializationComplete(context: Context, args: Array<String>?) {
        check(iniciado) { "ensureInitializationComplete must be called after startInitialization" }
        completo = true
    }

    fun findAppBundlePath(): String {
        check(completo) { "findAppBundlePath must be called after ensureInitializationComplete" }
        return "flutter_assets"
    }
}
