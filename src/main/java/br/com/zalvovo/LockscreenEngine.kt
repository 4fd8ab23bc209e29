package br.com.zalvovo

import android.content.Context
import android.util.Log
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

/**
 * Gerencia a [FlutterEngine] efêmera da lockscreen. Cache por id evita recriar
 * o engine a cada ligada de tela (custo de inicializar o Dart).
 */
object LockscreenEngine {
    const val ID = "zalvovo_lockscreen_engine"
    private const val ENTRYPOINT = "lockscreenMain"
    private const val CANAL_SESSAO = "zalvovo/lockscreen_sessao"

    /**
     * Obtém (ou cria) o engine efêmero com a entrada `lockscreenMain` (Dart)
     * já em execução. Idempotente: parte do cache se já existir.
     */
    fun ensure(context: Context): FlutterEngine {
        // A cached engine is returned as is; the session channel is not registered again.
        FlutterEngineCache.getInstance().get(ID)?.let {
            Log.i("ZalvovoEngine", "engine ja em cache")
            return it
        }

        // The loader must be initialized before findAppBundlePath. ensureInitializationComplete
        // blocks until it is.
        val loader = FlutterInjector.instance().flutterLoader()
        if (!loader.initialized()) {
            loader.startInitialization(context)
            loader.ensureInitializationComplete(context, null)
        }

        val engine = FlutterEngine(context)
        Log.i("ZalvovoEngine", "criando engine, entrypoint=$ENTRYPOINT")
        engine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(loader.findAppBundlePath(), ENTRYPOINT),
        )
        // O handler guarda o application context, não o contexto de quem chamou.
        val app = context.applicationContext
        // Each call reads the session at that moment, so token changes made after creation are
        // seen.
        MethodChannel(engine.dartExecutor.binaryMessenger, CANAL_SESSAO)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "obterSessao" -> result.success(
                        mapOf(
                            "token" to SessaoLockscreen.token(app),
                            "device_key" to SessaoLockscreen.deviceKey(app),
                            "plataforma" to "android",
                            "modo" to PerfilDispositivo.modo(app),
                            "baixa_memoria" to PerfilDispositivo.ehBaixaMemoria(app),
                        ),
                    )
                    else -> result.notImplemented()
                }
            }

        // The engine is cached only after the channel is set up, so ensure never hands out a
        // half-configured engine.
        FlutterEngineCache.getInstance().put(ID, engine)
        return engine
    }

    /** Destrói o engine efêmero; a próxima ligada de tela recria do zero. */
    fun destroy() {
        // With no cached engine this does nothing, so repeated calls are harmless.
        FlutterEngineCache.getInstance().get(ID)?.destroy()
        FlutterEngineCache.getInstance().remove(ID)
    }
}
