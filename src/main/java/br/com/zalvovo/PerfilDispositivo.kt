package br.com.zalvovo

import android.app.ActivityManager
import android.content.Context

/**
 * Perfil do aparelho: decide se a tela bloqueada roda no modo `normal` ou no
 * modo `leve`, conforme a memória do aparelho ou um modo forçado persistido.
 */
object PerfilDispositivo {
    private const val PREFS = "zalvovo_lockscreen" // mesmo arquivo das demais chaves
    private const val KEY_MODO_FORCADO = "modo_forcado"

    const val MODO_NORMAL = "normal"
    const val MODO_LEVE = "leve"

    /** Memória total (MB) abaixo da qual o aparelho é considerado de baixa memória. */
    const val LIMITE_RAM_BAIXA_MB = 1536L

    /**
     * Decide o modo. `modoForcado` vence a detecção; só vale um dos modos
     * válidos.
     */
    fun decidirModo(baixaMemoria: Boolean, modoForcado: String?): String = when (modoForcado) {
        // Only the two known modes override detection. Any other string, including null, falls
        // through to the memory check.
        MODO_NORMAL -> MODO_NORMAL
        MODO_LEVE -> MODO_LEVE
        else -> if (baixaMemoria) MODO_LEVE else MODO_NORMAL
    }

    fun modo(context: Context): String = decidirModo(ehBaixaMemoria(context), modoForcado(context))

    fun ehModoLeve(context: Context): Boolean = modo(context) == MODO_LEVE

    fun ehBaixaMemoria(context: Context): Boolean {
        // If ActivityManager is unavailable, the device is treated as not low-memory.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return ehBaixaMemoria(am.isLowRamDevice, memoriaTotalMb(am))
    }

    /**
     * Baixa memória se o sistema sinaliza o aparelho como de pouca RAM ou se a
     * memória total conhecida fica abaixo de [LIMITE_RAM_BAIXA_MB]. Pura, testável.
     */
    fun ehBaixaMemoria(flagLowRam: Boolean, memoriaTotalMb: Long): Boolean =
        flagLowRam || (memoriaTotalMb > 0 && memoriaTotalMb < LIMITE_RAM_BAIXA_MB)

    /**
     * Returns 0 when ActivityManager is unavailable. The low-memory check ignores 0 instead of
     * counting it as below the limit.
     */
    fun memoriaTotalMb(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return 0
        return memoriaTotalMb(am)
    }

    /** Força um modo; qualquer valor fora dos válidos (ou {@code null}) volta à detecção. */
    fun forcarModo(context: Context, modo: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            // Invalid values remove the key rather than being stored, so the next read falls back
            // to detection.
            if (modo == MODO_NORMAL || modo == MODO_LEVE) putString(KEY_MODO_FORCADO, modo)
            else remove(KEY_MODO_FORCADO)
        }.apply()
    }

    /**
     * Stored values are filtered again, so an unexpected string in the prefs reads as null.
     */
    fun modoForcado(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODO_FORCADO, null)
            ?.takeIf { it == MODO_NORMAL || it == MODO_LEVE }

    /** Descrição do perfil do aparelho. */
    fun descrever(context: Context): Map<String, Any?> = mapOf(
        "modo" to modo(context),
        "baixaMemoria" to ehBaixaMemoria(context),
        "memoriaTotalMb" to memoriaTotalMb(context),
        "modoForcado" to modoForcado(context),
    )

    /**
     * Integer division truncates. For example, 1,610,612,735 bytes gives 1535 MB, which is under
     * the 1536 limit, and 2,147,483,648 bytes gives 2048 MB.
     */
    private fun memoriaTotalMb(am: ActivityManager): Long =
        ActivityManager.MemoryInfo()
            .also { am.getMemoryInfo(it) }
            .totalMem / (1024 * 1024)
}
