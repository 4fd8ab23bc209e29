package br.com.zalvovo

import android.content.Context
import java.util.UUID

/**
 * Sessão do lockscreen: token da sessão ativa e a chave local aleatória do
 * device.
 */
object SessaoLockscreen {
    private const val PREFS = "zalvovo_lockscreen"
    private const val KEY_TOKEN = "token"
    private const val KEY_DEVICE_KEY = "device_key"

    /** Token da sessão ativa, ou null se nenhum token foi gravado. */
    fun token(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
            ?.takeIf { it.isNotBlank() }

    /**
     * A blank token is stored as given, but token() reads it back as null, so registrar ignores
     * unlocks.
     */
    fun salvarToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Later unlocks are ignored after this, but keys already in the pending queue are not removed.
     */
    fun limparToken(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_TOKEN).apply()
    }

    /**
     * Chave local do device: um UUID aleatório gerado no aparelho na primeira
     * leitura e reutilizado depois.
     */
    fun deviceKey(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existente = prefs.getString(KEY_DEVICE_KEY, null)
        // A blank stored key is replaced, the same as a missing one.
        if (!existente.isNullOrBlank()) return existente
        val nova = UUID.randomUUID().toString()
        // Saved with apply, and the new value is returned without waiting for the write.
        prefs.edit().putString(KEY_DEVICE_KEY, nova).apply()
        return nova
    }
}
