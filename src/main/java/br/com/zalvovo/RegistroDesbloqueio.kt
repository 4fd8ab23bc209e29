package br.com.zalvovo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * Registro de desbloqueios do aparelho: cada desbloqueio vira um evento
 * `unlock` guardado numa fila durável no native e empurrado ao Dart. Nada é
 * gravado sem o token de uma sessão.
 */
object RegistroDesbloqueio {

    private const val TAG = "ZalvovoDesbloqueio"

    /** SharedPreferences do lockscreen. */
    private const val PREFS = "zalvovo_lockscreen"

    /** Último instante (elapsedRealtime) em que um desbloqueio foi contado. */
    private const val KEY_ULTIMO_ELAPSED = "desbloqueio_ultimo_elapsed"

    /** Desbloqueios ainda não entregues ao Dart, um por linha. */
    private const val KEY_PENDENTES = "desbloqueios_pendentes"

    /** Teto da fila; o excedente é descartado dos mais antigos. */
    const val TETO_PENDENTES = 200

    /**
     * Keys are split on this separator when read, so a key containing a newline would come back as
     * two entries.
     */
    private const val SEPARADOR = "\n"

    /** Sinais separados por menos deste tempo contam como o mesmo desbloqueio. */
    const val JANELA_COALESCENCIA_MS = 2_000L

    /** Canal usado para empurrar a fila pendente ao Dart. */
    const val CANAL = "zalvovo/lockscreen_sessao"

    /** Método do canal acima que recebe a fila pendente. */
    const val METODO_DART = "desbloqueiosPendentes"

    /** Tipo de evento. */
    const val TIPO = "unlock"

    /**
     * Delay before the single retry that registrar schedules when no cached engine is found.
     */
    const val ESPERA_REENTREGA_MS = 5_000L

    // Nova tentativa de entrega quando a engine está fora do ar.
    private val agendador by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Holds the application context passed in by registrar, and is overwritten on each reschedule.
     */
    private var contextoReentrega: Context? = null
    /**
     * The retry calls tentarEntregar, which never reschedules. If the engine is still missing,
     * keys stay queued until the next registrar or tentarEntregar call.
     */
    private val reentrega = Runnable { contextoReentrega?.let { tentarEntregar(it) } }

    /**
     * Coalescência pura: conta se é o primeiro sinal, se o relógio andou pra
     * trás ou se passou a janela desde o último. Testável.
     */
    fun deveContar(
        agoraElapsedMs: Long,
        ultimoElapsedMs: Long,
        janelaMs: Long = JANELA_COALESCENCIA_MS,
    ): Boolean =
        ultimoElapsedMs <= 0 ||
            agoraElapsedMs < ultimoElapsedMs ||
            agoraElapsedMs - ultimoElapsedMs >= janelaMs

    /**
     * dedupe_key do evento de desbloqueio.
     * Formato: `{device_key}|unlock|sistema|{epoch_ms}`.
     */
    fun montarChave(deviceKey: String, epochMs: Long): String =
        "$deviceKey|$TIPO|sistema|$epochMs"

    // --- fila durável: lógica pura (testes; SharedPreferences só em volta) ---

    /** Serializa a fila pra uma string de pref. Uma dedupe_key por linha. */
    fun serializar(chaves: List<String>): String = chaves.joinToString(SEPARADOR)

    /**
     * Desserializa a pref pra fila (tolerante a `null` e a linhas vazias).
     * Inversa de [serializar].
     */
    fun desserializar(bruto: String?): List<String> =
        bruto?.split(SEPARADOR)?.filter { it.isNotBlank() }.orEmpty()

    /**
     * Aplica o teto da fila: ≤ [teto] fica intacta; maior descarta os mais
     * antigos (o começo da lista).
     */
    fun limitarPendentes(chaves: List<String>, teto: Int = TETO_PENDENTES): List<String> =
        if (chaves.size <= teto) chaves else chaves.takeLast(teto)

    /**
     * Fila restante após a confirmação das [enviadas]: só essas saem,
     * preservando pendentes novos que entraram durante a entrega.
     */
    fun removerEnviadas(pendentes: List<String>, enviadas: Collection<String>): List<String> {
        // Removal matches by value, so every copy of a confirmed key leaves the queue.
        if (enviadas.isEmpty()) return pendentes
        val enviadasSet = enviadas.toSet()
        return pendentes.filterNot { it in enviadasSet }
    }

    /** Formato do payload pro Dart: só {dedupe_key, type}. */
    fun comoEventos(chaves: List<String>): List<Map<String, Any>> =
        chaves.map { mapOf("dedupe_key" to it, "type" to TIPO) }

    /**
     * Conta um desbloqueio: sem sessão gravada o sinal é ignorado; sinais dentro
     * da janela de coalescência contam uma vez só. A chave vai para a fila
     * durável e em seguida tenta-se a entrega.
     */
    @Synchronized
    fun registrar(context: Context) {
        // Everything below, including the context kept for the retry, uses the application
        // context.
        val app = context.applicationContext
        // The session check comes before coalescing, so an unlock ignored here does not advance
        // the last-counted instant.
        if (SessaoLockscreen.token(app) == null) {
            Log.i(TAG, "desbloqueio ignorado — sem sessão gravada")
            return
        }
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // elapsedRealtime is used for the window, so wall-clock changes do not affect it. With a
        // last value of 10,000, a now of 11,500 is coalesced and a now of 12,000 counts.
        val agora = SystemClock.elapsedRealtime()
        val ultimo = prefs.getLong(KEY_ULTIMO_ELAPSED, 0L)
        if (!deveContar(agora, ultimo)) {
            Log.i(TAG, "sinal de desbloqueio coalescido — mesmo desbloqueio, não conta de novo")
            return
        }
        // The key uses wall-clock epoch ms, while coalescing uses elapsedRealtime.
        val chave = montarChave(
            SessaoLockscreen.deviceKey(app),
            System.currentTimeMillis(),
        )
        // The new key is appended before the cap is applied. With 200 already queued, the new key
        // is kept and the oldest is dropped.
        val fila = limitarPendentes(desserializar(prefs.getString(KEY_PENDENTES, null)) + chave)
        // commit síncrono: a fila precisa estar gravada antes da entrega.
        prefs.edit()
            .putLong(KEY_ULTIMO_ELAPSED, agora)
            .putString(KEY_PENDENTES, serializar(fila))
            .commit()
        Log.i(TAG, "desbloqueio contado (pendentes=${fila.size})")
        // Only this path may schedule a retry when the engine is absent.
        entregar(app, fila, podeReagendar = true)
    }

    /**
     * Tenta empurrar a fila pendente pro Dart, sem reagendar. Só sai da fila o
     * que o Dart confirma (ver [entregar]).
     */
    @Synchronized
    fun tentarEntregar(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fila = desserializar(prefs.getString(KEY_PENDENTES, null))
        // An empty queue makes no channel call.
        if (fila.isEmpty()) return
        entregar(app, fila, podeReagendar = false)
    }

    /** Fila pendente em formato de evento Dart. */
    @Synchronized
    fun pendentes(context: Context): List<Map<String, Any>> = comoEventos(
        desserializar(
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PENDENTES, null),
        ),
    )

    /**
     * Confirma a entrega: só as [enviadas] saem da fila durável, e o que chegou
     * durante a confirmação fica.
     */
    @Synchronized
    fun confirmarEntrega(context: Context, enviadas: Collection<String>) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val restantes = removerEnviadas(
            desserializar(prefs.getString(KEY_PENDENTES, null)),
            enviadas,
        )
        // Written synchronously, like registrar, so a later read inside these synchronized methods
        // sees the trimmed queue.
        prefs.edit().putString(KEY_PENDENTES, serializar(restantes)).commit()
        Log.i(TAG, "entregues=${enviadas.size}, restam=${restantes.size}")
    }

    private fun entregar(app: Context, fila: List<String>, podeReagendar: Boolean) {
        // Delivery happens only through an engine cached under this id. Without one, the keys
        // remain in the durable queue.
        val engine: FlutterEngine? = FlutterEngineCache.getInstance().get(LockscreenEngine.ID)
        if (engine == null) {
            Log.i(TAG, "engine fora do ar — ${fila.size} desbloqueio(s) na fila durável")
            if (podeReagendar) {
                // A fila durável espera; uma nova tentativa é agendada.
                contextoReentrega = app
                agendador.removeCallbacks(reentrega)
                agendador.postDelayed(reentrega, ESPERA_REENTREGA_MS)
            }
            return
        }
        // Instantâneo antes da entrega: só estas chaves são confirmadas.
        val enviadas = fila.toList()
        try {
            MethodChannel(engine.dartExecutor.binaryMessenger, CANAL).invokeMethod(
                METODO_DART,
                comoEventos(enviadas),
                object : MethodChannel.Result {
                    // The reply arrives asynchronously. By then registrar may have queued new
                    // keys, and confirmarEntrega keeps them.
                    override fun success(result: Any?) {
                        // Só o sucesso do Dart retira as chaves da fila.
                        confirmarEntrega(app, enviadas)
                    }

                    // On error or notImplemented the keys stay queued, and no retry is scheduled
                    // from here.
                    override fun error(codigo: String, mensagem: String?, detalhes: Any?) {
                        Log.w(TAG, "Dart recusou a entrega ($codigo: $mensagem)")
                    }

                    override fun notImplemented() {
                        Log.i(TAG, "sem consumidor Dart para $METODO_DART — fila retida")
                    }
                },
            )
        } catch (e: Exception) {
            // When the call throws, nothing is removed from the queue.
            Log.w(TAG, "falha ao empurrar desbloqueios para o Dart", e)
        }
    }
}
