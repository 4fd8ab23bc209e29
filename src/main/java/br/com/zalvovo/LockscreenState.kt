/*
 * Persists one opt-in flag in private SharedPreferences; isEnabled reads false until setEnabled
 * writes a value.
 */
package br.com.zalvovo

import android.content.Context

/** Persistência da flag de opt-in. Default OFF. */
object LockscreenState {
    private const val PREFS = "zalvovo_lockscreen"
    private const val KEY_ENABLED = "enabled"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply writes to disk asynchronously, but reads in this process see the new value
        // immediately.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
