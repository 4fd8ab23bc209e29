package br.com.zalvovo

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity

/**
 * O card sobre a tela bloqueada: uma tela do engine da lockscreen ([LockscreenEngine.ID]).
 * Mostrar sobre a tela bloqueada e acender a tela vêm do manifest.
 */
class LockscreenActivity : FlutterActivity() {
    override fun getCachedEngineId(): String = LockscreenEngine.ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LancadorLockscreen.aberto(this)
    }

    override fun onDestroy() {
        LancadorLockscreen.fechado(this)
        super.onDestroy()
    }
}
