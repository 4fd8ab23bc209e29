package br.com.zalvovo

import android.app.Application
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** O que o Dart recebe de uma chamada a um canal. */
class Resposta : MethodChannel.Result {
    var valor: Any? = null
    var naoImplementado = false

    override fun success(result: Any?) {
        valor = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        throw AssertionError("erro $errorCode: $errorMessage")

    override fun notImplemented() {
        naoImplementado = true
    }
}

/** Chama o canal como o Dart chamaria. */
fun BinaryMessenger.chamar(canal: String, metodo: String, args: Any? = null): Resposta =
    Resposta().also { send(canal, MethodCall(metodo, args), it) }

val app: Application get() = RuntimeEnvironment.getApplication()

/** Os singletons do app sobrevivem entre testes no mesmo sandbox: começa cada um do zero. */
fun limparEstado() {
    LancadorLockscreen.esconder(app)
    LockscreenEngine.destroy()
}

/** O serviço como o Android o sobe: criado e iniciado. */
fun subirServico() = Robolectric.buildService(LockscreenService::class.java).create().startCommand(0, 1)

/** Um broadcast do sistema, entregue antes de o relógio andar [depois]. */
fun enviar(acao: String, depois: Duration = Duration.ZERO) {
    app.sendBroadcast(Intent(acao))
    shadowOf(Looper.getMainLooper()).idleFor(depois)
}
