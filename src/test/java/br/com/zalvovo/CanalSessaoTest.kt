package br.com.zalvovo

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Canal `zalvovo/lockscreen_sessao` no engine da lockscreen, e a fila de desbloqueios. */
@RunWith(RobolectricTestRunner::class)
class CanalSessaoTest {
    /** O que o Dart recebeu em `desbloqueiosPendentes`, uma lista por entrega. */
    private val recebidos = mutableListOf<List<*>>()

    /** Se o Dart confirma a entrega. */
    private var dartConfirma = true

    @Before
    fun iniciar() {
        limparEstado()
        LockscreenState.setEnabled(app, true)
        SessaoLockscreen.salvarToken(app, "tok")
    }

    private fun ouvirNoDart(engine: FlutterEngine) {
        engine.dartExecutor.binaryMessenger.setDartHandler(RegistroDesbloqueio.CANAL) { call, result ->
            assertEquals(RegistroDesbloqueio.METODO_DART, call.method)
            recebidos += call.arguments as List<*>
            if (dartConfirma) result.success(null) else result.notImplemented()
        }
    }

    private fun desbloquear(depois: Duration = Duration.ofSeconds(3)) = enviar(Intent.ACTION_USER_PRESENT, depois)

    @Test
    fun obterSessaoDaOTokenEAMesmaChaveDoAparelho() {
        val canal = LockscreenEngine.ensure(app).dartExecutor.binaryMessenger
        val sessao = canal.chamar(RegistroDesbloqueio.CANAL, "obterSessao").valor as Map<*, *>
        assertEquals("tok", sessao["token"])
        assertEquals("android", sessao["plataforma"])
        assertEquals("normal", sessao["modo"])
        assertEquals(false, sessao["baixa_memoria"])
        assertEquals(sessao["device_key"], SessaoLockscreen.deviceKey(app))
        assertTrue(canal.chamar(RegistroDesbloqueio.CANAL, "outro").naoImplementado)
    }

    @Test
    fun desbloqueioVaiAoDartESaiDaFilaSoComConfirmacao() {
        subirServico()
        ouvirNoDart(LockscreenEngine.ensure(app))
        dartConfirma = false
        desbloquear(Duration.ofMillis(500))
        // Sinal repetido dentro de 2 s é o mesmo desbloqueio.
        desbloquear()
        val chave = "${SessaoLockscreen.deviceKey(app)}|unlock|sistema|"
        assertEquals(1, recebidos.size)
        assertTrue((recebidos[0].single() as Map<*, *>)["dedupe_key"].toString().startsWith(chave))
        assertEquals(1, RegistroDesbloqueio.pendentes(app).size)
        // Sem confirmação a chave fica; o próximo desbloqueio leva as duas e o Dart confirma.
        dartConfirma = true
        desbloquear()
        assertEquals(2, recebidos[1].size)
        assertEquals(emptyList<Any>(), RegistroDesbloqueio.pendentes(app))
    }

    @Test
    fun semSessaoODesbloqueioNaoConta() {
        SessaoLockscreen.limparToken(app)
        subirServico()
        ouvirNoDart(LockscreenEngine.ensure(app))
        desbloquear()
        assertEquals(emptyList<Any>(), recebidos)
        assertEquals(emptyList<Any>(), RegistroDesbloqueio.pendentes(app))
    }

    @Test
    fun semEngineTentaDeNovoEm5s() {
        RegistroDesbloqueio.registrar(app)
        ouvirNoDart(LockscreenEngine.ensure(app))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_900))
        assertEquals(emptyList<Any>(), recebidos)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, recebidos.size)
    }

    @Test
    fun inicioDoServicoEntregaOPendente() {
        RegistroDesbloqueio.registrar(app)
        ouvirNoDart(LockscreenEngine.ensure(app))
        subirServico()
        assertEquals(1, recebidos.size)
        assertEquals(emptyList<Any>(), RegistroDesbloqueio.pendentes(app))
    }
}
