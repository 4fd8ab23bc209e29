package br.com.zalvovo

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Início do app (comando do README): sobe a MainActivity no Robolectric, com o engine do
 * stand-in, e chama o canal `zalvovo/lockscreen` como o Dart do app chamaria. Só imprime; fora
 * da execução normal dos testes.
 */
@RunWith(RobolectricTestRunner::class)
class Iniciar {
    @Test
    fun iniciar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (metodo in listOf("isEnabled", "perfilDispositivo", "diagnosticoLockscreen")) {
            messenger.send(LockscreenChannel.NAME, MethodCall(metodo, null), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$metodo -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$metodo -> erro $errorCode: $errorMessage")
                override fun notImplemented() = println("$metodo -> notImplemented")
            })
        }
    }
}
