package br.com.zalvovo

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** LockscreenService como o Android o roda, com os broadcasts de verdade. */
@RunWith(RobolectricTestRunner::class)
class LockscreenServiceTest {
    @Before
    fun iniciar() {
        limparEstado()
        LockscreenState.setEnabled(app, true)
    }

    private fun notificacaoDoCard(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.fullScreenIntent != null }

    private fun engine() = FlutterEngineCache.getInstance().get(LockscreenEngine.ID)

    /** Abre o card como o sistema abriria a intent que o app mandou. */
    private fun abrirCard(intent: Intent) =
        Robolectric.buildActivity(LockscreenActivity::class.java, intent).setup().get()

    @Test
    fun sobeEmPrimeiroPlanoComANotificacaoDoModo() {
        val servico = subirServico().get()
        val notificacao = shadowOf(servico).lastForegroundNotification
        assertEquals("zalvovo_lockscreen", notificacao.channelId)
        assertEquals(app.getString(R.string.lockscreen_notif_title), notificacao.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.lockscreen_notif_text), notificacao.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_zalvovo, notificacao.smallIcon.resId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notificacao.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun modoNormalAqueceEngineEMostraCardNaTelaApagada() {
        subirServico()
        assertEquals("lockscreenMain", engine()!!.dartExecutor.entrypoint!!.dartEntrypointFunctionName)
        // Sem overlay: pela notificação de tela cheia.
        enviar(Intent.ACTION_SCREEN_OFF)
        val pendente = notificacaoDoCard()!!.fullScreenIntent
        val card = abrirCard(shadowOf(pendente).savedIntent)
        assertSame(engine(), card.flutterEngine)
        assertTrue(LancadorLockscreen.estaVisivel())
        // Com um card na tela, outro SCREEN_OFF não abre um segundo.
        ShadowSettings.setCanDrawOverlays(true)
        enviar(Intent.ACTION_SCREEN_OFF)
        assertNull(shadowOf(app).nextStartedActivity)
        // Desbloqueio fecha o card e tira a notificação.
        enviar(Intent.ACTION_USER_PRESENT)
        assertTrue(card.isFinishing)
        assertNull(notificacaoDoCard())
    }

    @Test
    fun comOverlayAbreOCardDireto() {
        ShadowSettings.setCanDrawOverlays(true)
        subirServico()
        enviar(Intent.ACTION_SCREEN_OFF)
        val aberta = shadowOf(app).nextStartedActivity
        assertEquals(LockscreenActivity::class.java.name, aberta.component!!.className)
        assertNull(notificacaoDoCard())
    }

    @Test
    fun modoLeveSemEngineAquecidoMostraCardDepoisDoDesbloqueio() {
        PerfilDispositivo.forcarModo(app, PerfilDispositivo.MODO_LEVE)
        val servico = subirServico().get()
        assertEquals(app.getString(R.string.lockscreen_notif_text_leve),
            shadowOf(servico).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertNull(engine())
        enviar(Intent.ACTION_SCREEN_OFF)
        assertNull(notificacaoDoCard())
        enviar(Intent.ACTION_USER_UNLOCKED)
        val card = Robolectric.buildActivity(LockscreenActivity::class.java,
            shadowOf(notificacaoDoCard()!!.fullScreenIntent).savedIntent).setup()
        assertSame(engine(), card.get().flutterEngine)
        // Card fechado: o engine não fica aquecido.
        card.destroy()
        assertNull(engine())
    }

    @Test
    fun flagDesligadaParaOServico() {
        LockscreenState.setEnabled(app, false)
        val controle = Robolectric.buildService(LockscreenService::class.java).create()
        assertEquals(Service.START_NOT_STICKY, controle.get().onStartCommand(null, 0, 1))
        assertTrue(shadowOf(controle.get()).isStoppedBySelf)
        // Veio por startForegroundService: entra em primeiro plano antes de parar.
        assertNotNull(shadowOf(controle.get()).lastForegroundNotification)
    }

    @Test
    fun destruirFechaCardEGuardaEngineSoSeOCardSegueAberto() {
        ShadowSettings.setCanDrawOverlays(true)
        val controle = subirServico()
        enviar(Intent.ACTION_SCREEN_OFF)
        val card = abrirCard(shadowOf(app).nextStartedActivity)
        controle.destroy()
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        assertTrue(card.isFinishing)
        assertNotNull(engine())

        val semCard = subirServico()
        semCard.destroy()
        assertNull(engine())
        assertFalse(LancadorLockscreen.estaVisivel())
    }
}
