package br.com.zalvovo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** As regras de que os canais e o serviço dependem. */
@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    @Test
    fun pedidoDeNotificacoes() {
        // Ligadas vencem as outras duas flags.
        assertEquals("jaConcedida", LockscreenChannel.decidirPedidoNotificacoes(true, true, true))
        assertEquals("dialogo", LockscreenChannel.decidirPedidoNotificacoes(false, true, true))
        assertEquals("configuracoes", LockscreenChannel.decidirPedidoNotificacoes(false, true, false))
        // Antes do Android 13 não há diálogo.
        assertEquals("configuracoes", LockscreenChannel.decidirPedidoNotificacoes(false, false, true))
    }

    @Test
    fun modoEMemoria() {
        assertEquals("normal", PerfilDispositivo.decidirModo(baixaMemoria = true, modoForcado = "normal"))
        assertEquals("leve", PerfilDispositivo.decidirModo(baixaMemoria = false, modoForcado = "leve"))
        assertEquals("leve", PerfilDispositivo.decidirModo(baixaMemoria = true, modoForcado = "outro"))
        assertTrue(PerfilDispositivo.ehBaixaMemoria(flagLowRam = true, memoriaTotalMb = 8000))
        assertTrue(PerfilDispositivo.ehBaixaMemoria(flagLowRam = false, memoriaTotalMb = 1535))
        assertFalse(PerfilDispositivo.ehBaixaMemoria(flagLowRam = false, memoriaTotalMb = 1536))
        // Memória desconhecida (0) não conta como baixa.
        assertFalse(PerfilDispositivo.ehBaixaMemoria(flagLowRam = false, memoriaTotalMb = 0))
    }

    @Test
    fun coalescenciaDeDesbloqueios() {
        assertTrue(RegistroDesbloqueio.deveContar(agoraElapsedMs = 500, ultimoElapsedMs = 0))
        assertFalse(RegistroDesbloqueio.deveContar(agoraElapsedMs = 11_500, ultimoElapsedMs = 10_000))
        assertTrue(RegistroDesbloqueio.deveContar(agoraElapsedMs = 12_000, ultimoElapsedMs = 10_000))
        // Relógio para trás (reboot): conta.
        assertTrue(RegistroDesbloqueio.deveContar(agoraElapsedMs = 100, ultimoElapsedMs = 10_000))
    }

    @Test
    fun filaDuravel() {
        assertEquals(listOf("a", "b"), RegistroDesbloqueio.desserializar("a\n\n \nb"))
        assertEquals(emptyList<String>(), RegistroDesbloqueio.desserializar(null))
        val cheia = (1..201).map { "k$it" }
        assertEquals(cheia.drop(1), RegistroDesbloqueio.limitarPendentes(cheia))
        // Só as confirmadas saem; o que entrou durante a entrega fica.
        assertEquals(listOf("c"), RegistroDesbloqueio.removerEnviadas(listOf("a", "b", "a", "c"), setOf("a", "b")))
    }

    @Test
    fun fabricante() {
        fun oem(fabricante: String, marca: String): String {
            ShadowBuild.setManufacturer(fabricante)
            ShadowBuild.setBrand(marca)
            return LockscreenChannel.detectOem()
        }
        assertEquals("xiaomi", oem("Xiaomi", "Redmi"))
        assertEquals("xiaomi", oem("Outra", "POCO"))
        assertEquals("samsung", oem("samsung", "samsung"))
        assertEquals("motorola", oem("Motorola", "moto"))
        assertEquals("outros", oem("Google", "google"))
    }
}
