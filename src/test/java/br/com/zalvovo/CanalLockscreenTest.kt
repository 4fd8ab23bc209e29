package br.com.zalvovo

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

/** Canal `zalvovo/lockscreen`, chamado como o Dart chama, na MainActivity que o registra. */
@RunWith(RobolectricTestRunner::class)
class CanalLockscreenTest {
    private lateinit var activity: MainActivity
    private lateinit var canal: BinaryMessenger

    @Before
    fun iniciar() {
        limparEstado()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        canal = activity.flutterEngine!!.dartExecutor.binaryMessenger
    }

    private fun chamar(metodo: String, args: Any? = null) = canal.chamar(LockscreenChannel.NAME, metodo, args)

    private fun notificacoes() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun inicioRespondeEMetodoDesconhecidoNaoImplementado() {
        assertEquals(false, chamar("isEnabled").valor)
        assertTrue(chamar("metodoQueNaoExiste").naoImplementado)
    }

    @Test
    fun enablePedeNotificacoesSalvaFlagESobeServico() {
        assertEquals(true, chamar("enable").valor)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(true, chamar("isEnabled").valor)
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun disableLimpaFlagParaServicoEFechaCard() {
        chamar("enable")
        LancadorLockscreen.mostrar(app)
        val card = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
        assertEquals(true, chamar("disable").valor)
        assertEquals(false, chamar("isEnabled").valor)
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(card.isFinishing)
        assertFalse(LancadorLockscreen.estaVisivel())
    }

    @Test
    fun sessaoSalvaLimpaETokenEmBrancoEhLogout() {
        chamar("salvarSessao", mapOf("token" to "abc"))
        assertEquals("abc", SessaoLockscreen.token(app))
        chamar("limparSessao")
        assertNull(SessaoLockscreen.token(app))
        chamar("salvarSessao", mapOf("token" to "abc"))
        chamar("salvarSessao", mapOf("token" to "   "))
        assertNull(SessaoLockscreen.token(app))
    }

    @Test
    fun pedidoDeNotificacoesDialogoDepoisConfiguracoesDepoisNada() {
        assertEquals("jaConcedida", chamar("pedirPermissaoNotificacoes").valor)
        notificacoes().setNotificationsEnabled(false)
        assertEquals("dialogo", chamar("pedirPermissaoNotificacoes").valor)
        // Já pedido e sem rationale: o diálogo não volta, vai para as Configurações.
        assertEquals("configuracoes", chamar("pedirPermissaoNotificacoes").valor)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        assertEquals("nadaAbriu", chamar("pedirPermissaoNotificacoes").valor)
    }

    @Test
    fun telaCheiaSemPermissaoAbreConfiguracao() {
        assertEquals(true, chamar("pedirPermissaoTelaCheia").valor)
        val aberta = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, aberta.action)
        assertEquals("package:br.com.zalvovo", aberta.dataString)
        shadowOf(app).checkActivities(true)
        assertEquals(false, chamar("pedirPermissaoTelaCheia").valor)
    }

    @Test
    fun overlayLidoEPedidoSoQuandoFalta() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, chamar("hasOverlayPermission").valor)
        assertEquals(true, chamar("requestOverlayPermission").valor)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, chamar("hasOverlayPermission").valor)
        assertEquals(true, chamar("requestOverlayPermission").valor)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun diagnosticoLeOEstadoReal() {
        chamar("enable")
        notificacoes().setNotificationsEnabled(false)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(
            mapOf("ativa" to true, "notificacoesLigadas" to false, "temTelaCheia" to false,
                "temOverlay" to true, "sdk" to 35),
            chamar("diagnosticoLockscreen").valor,
        )
    }

    @Test
    fun modoForcadoValeJaEModoDesconhecidoVoltaADeteccao() {
        assertEquals("normal", (chamar("perfilDispositivo").valor as Map<*, *>)["modo"])
        chamar("enable")
        shadowOf(app).clearStartedServices()
        val perfil = chamar("forcarModoDispositivo", mapOf("modo" to "leve")).valor as Map<*, *>
        assertEquals("leve", perfil["modo"])
        assertEquals("leve", perfil["modoForcado"])
        // Ligada: o serviço é reiniciado para o modo novo valer na hora.
        assertEquals(LockscreenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val voltou = chamar("forcarModoDispositivo", mapOf("modo" to "turbo")).valor as Map<*, *>
        assertEquals("normal", voltou["modo"])
        assertNull(voltou["modoForcado"])
    }

    @Test
    fun bateriaSemTelaDoFabricanteAbreAGenerica() {
        ShadowBuild.setManufacturer("Nokia")
        ShadowBuild.setBrand("nokia")
        assertEquals(
            mapOf("fabricante" to "outros", "telaEspecificaAberta" to false),
            chamar("openBatterySettings").valor,
        )
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun bateriaTentaAsTelasDoFabricanteEmOrdem() {
        shadowOf(app).checkActivities(true)
        val segunda = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(segunda)
        assertEquals(
            mapOf("fabricante" to "samsung", "telaEspecificaAberta" to true),
            chamar("openBatterySettings", mapOf("fabricante" to "samsung")).valor,
        )
        assertEquals(segunda, shadowOf(app).nextStartedActivity.component)
    }
}
