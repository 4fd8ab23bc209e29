// Stand-in do embedding do Flutter (io.flutter), que nenhum registro serve aqui: só os membros
// que o app chama. Nenhum Dart roda; ver o README.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/** Não executa Dart: guarda qual entrypoint foi pedido e leva o messenger do engine. */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()

    /** O entrypoint que rodou, ou null enquanto nenhum rodou. */
    var entrypoint: DartEntrypoint? = null
        private set

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        check(entrypoint == null) { "This DartExecutor is already running an entrypoint." }
        entrypoint = dartEntrypoint
    }

    data class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)
}
