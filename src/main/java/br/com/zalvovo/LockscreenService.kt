package br.com.zalvovo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Serviço em primeiro plano da lockscreen: fica no ar, registra desbloqueios e
 * mostra ou esconde o card conforme o modo do dispositivo.
 */
class LockscreenService : Service() {

    // null = receiver ainda não registrado neste ciclo de vida do service.
    private var modoAtual: String? = null

    /**
     * One receiver instance serves both modes; aplicarModo unregisters it before registering
     * again.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // Não abre outro card enquanto um já está na tela.
                    if (LancadorLockscreen.estaVisivel()) {
                        Log.i("ZalvovoService", "SCREEN_OFF ignorado — card já em exibição (anti-laço)")
                        return
                    }
                    Log.i("ZalvovoService", "SCREEN_OFF -> mostrar()")
                    LancadorLockscreen.mostrar(context)
                }
                // SCREEN_ON arrives in strong mode but needs no action.
                Intent.ACTION_SCREEN_ON -> Unit
                // USER_PRESENT = desbloqueou. USER_UNLOCKED = armazenamento
                // criptografado liberado após a 1ª autenticação pós-boot.
                Intent.ACTION_USER_PRESENT, Intent.ACTION_USER_UNLOCKED -> {
                    // Every unlock is recorded before the card decision, in both modes.
                    RegistroDesbloqueio.registrar(context)
                    if (modoAtual == PerfilDispositivo.MODO_LEVE) {
                        // No modo leve, o desbloqueio é o momento de apresentar o card.
                        LancadorLockscreen.mostrar(context)
                    } else {
                        // No modo forte o card foi mostrado antes do desbloqueio: fecha aqui.
                        LancadorLockscreen.esconder(context)
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Define o modo; no modo forte já aquece o engine.
        aplicarModo(PerfilDispositivo.modo(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Desligada entretanto: o serviço não segue no ar.
        if (!LockscreenState.isEnabled(this)) {
            // Subiu por startForegroundService: sem startForeground antes de parar, o sistema
            // derruba o app.
            startForeground(NOTIF_ID, buildNotification())
            // START_NOT_STICKY keeps the system from recreating the service.
            stopSelf()
            return START_NOT_STICKY
        }
        // Recheca o perfil, que pode ter mudado desde o último início.
        aplicarModo(PerfilDispositivo.modo(this))

        val notification = buildNotification()
        // From Android 14 the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIF_ID, notification)
            Log.i("ZalvovoService", "FGS no ar")
        }

        // Entrega desbloqueios ainda pendentes.
        RegistroDesbloqueio.tentarEntregar(this)
        // START_STICKY: the system may recreate the service with a null intent, which is accepted
        // here.
        return START_STICKY
    }

    override fun onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // modoAtual guards it.
        if (modoAtual != null) {
            unregisterReceiver(screenReceiver)
            modoAtual = null
        }
        // Serviço morto com o card visível → o card não pode ficar órfão em cima
        // da tela (mesma regra do disable).
        val cardEstavaAberto = LancadorLockscreen.esconder(this)
        // Com o card ainda aberto, o engine segue em uso.
        if (!cardEstavaAberto) LockscreenEngine.destroy()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Modo forte: recebe SCREEN_ON/OFF e USER_PRESENT, aquece o engine e mostra
     * o card no SCREEN_OFF.
     *
     * Modo leve: recebe USER_PRESENT/USER_UNLOCKED e mostra o card após o
     * desbloqueio; o engine não fica aquecido.
     */
    private fun aplicarModo(modo: String) {
        // An unchanged mode leaves the receiver as it is, so repeated onStartCommand calls do not
        // register it twice.
        if (modo == modoAtual) return
        if (modoAtual != null) unregisterReceiver(screenReceiver)
        modoAtual = modo

        val filtro = IntentFilter().apply {
            if (modo == PerfilDispositivo.MODO_LEVE) {
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_USER_UNLOCKED)
            } else {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
        }
        // RECEIVER_NOT_EXPORTED: esses broadcasts são emitidos pelo próprio
        // sistema, e o receiver não responde a nada vindo de fora do app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filtro, Context.RECEIVER_NOT_EXPORTED)
            Log.i("ZalvovoService", "modo=$modo, receiver registrado")
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(screenReceiver, filtro)
        }

        if (modo == PerfilDispositivo.MODO_LEVE) {
            // Sem card na tela, o engine não é mantido no modo leve.
            if (!LancadorLockscreen.estaVisivel()) LockscreenEngine.destroy()
        } else {
            LockscreenEngine.ensure(applicationContext)
        }
    }

    private fun buildNotification(): Notification {
        // Toque na notificação abre a Zalvovo.
        val launch = Intent(this, MainActivity::class.java)
        // Request code 0. FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        val pending = PendingIntent.getActivity(
            this, 0, launch,
            PendingIntent.FLAG_IMMUTABLE,
        )

        // Channels exist from Android 8. Re-creating an existing channel id does not change its
        // importance.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN: silencioso, sem ícone de status bar.
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.lockscreen_channel_name),
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = getString(R.string.lockscreen_channel_desc)
                setShowBadge(false)
            }
            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            // Before Android 8, the priority takes the role of the channel importance.
            Notification.Builder(this).setPriority(Notification.PRIORITY_MIN)
        }

        return builder
            .setSmallIcon(R.drawable.ic_stat_zalvovo)
            .setContentTitle(getString(R.string.lockscreen_notif_title))
            .setContentText(
                getString(
                    if (modoAtual == PerfilDispositivo.MODO_LEVE) {
                        R.string.lockscreen_notif_text_leve
                    } else {
                        R.string.lockscreen_notif_text
                    },
                ),
            )
            .setContentIntent(pending)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "zalvovo_lockscreen"
        private const val NOTIF_ID = 1001

        /** Sobe o serviço. */
        fun start(context: Context) {
            val intent = Intent(context, LockscreenService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 the service must call startForeground soon after this;
                // onStartCommand does so even when the lockscreen was disabled in between.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** Encerra o serviço. */
        fun stop(context: Context) {
            context.stopService(Intent(context, LockscreenService::class.java))
        }
    }
}
