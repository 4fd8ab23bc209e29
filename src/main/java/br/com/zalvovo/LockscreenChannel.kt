package br.com.zalvovo

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

/**
 * Canal `zalvovo/lockscreen`: habilitar/desabilitar, permissões e atalhos.
 *
 * O diagnóstico só lê (`diagnosticoLockscreen`).
 */
object LockscreenChannel {
    /**
     * Channel name; the Dart side must use the same string.
     */
    const val NAME = "zalvovo/lockscreen"

    /**
     * Decisão do pedido de notificações, separada do Android para ser testável.
     *
     * - "jaConcedida": nada a fazer.
     * - "dialogo": pode mostrar o diálogo oficial (runtime).
     * - "configuracoes": o diálogo não vai aparecer; o caminho é a tela de
     *   Configurações.
     */
    fun decidirPedidoNotificacoes(
        notificacoesLigadas: Boolean,
        precisaPermissaoRuntime: Boolean,
        dialogoAindaAparece: Boolean,
    ): String = when {
        // Checked first: with notifications on, the other two flags are ignored.
        notificacoesLigadas -> PEDIDO_JA_CONCEDIDA
        // The dialog is chosen only when both hold. Below Android 13 the caller passes
        // precisaPermissaoRuntime = false, so the result there is "jaConcedida" or
        // "configuracoes". Example: notifications off, runtime needed, dialog no longer shown,
        // gives "configuracoes".
        precisaPermissaoRuntime && dialogoAindaAparece -> PEDIDO_DIALOGO
        else -> PEDIDO_CONFIGURACOES
    }

    /** Valores de [decidirPedidoNotificacoes]. */
    const val PEDIDO_JA_CONCEDIDA = "jaConcedida"
    const val PEDIDO_DIALOGO = "dialogo"
    const val PEDIDO_CONFIGURACOES = "configuracoes"

    /** Nenhuma tela de Configurações pôde ser aberta. */
    const val PEDIDO_NADA_ABRIU = "nadaAbriu"

    /**
     * Every call runs with the activity captured here. A later register on the same messenger
     * replaces this handler for NAME.
     */
    fun register(activity: Activity, messenger: BinaryMessenger) {
        MethodChannel(messenger, NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                "enable" -> {
                    // The permission request does not block, so the service starts whatever the
                    // user answers.
                    requestNotificationPermissionIfNeeded(activity)
                    // State is saved before the start because onStartCommand stops the service
                    // when LockscreenState reports it disabled.
                    LockscreenState.setEnabled(activity, true)
                    LockscreenService.start(activity)
                    result.success(true)
                }
                "disable" -> {
                    // State is cleared before stop, so any onStartCommand still pending ends in
                    // stopSelf. Then the card is closed so it is not left on screen.
                    LockscreenState.setEnabled(activity, false)
                    LockscreenService.stop(activity)
                    LancadorLockscreen.esconder(activity)
                    result.success(true)
                }
                "isEnabled" -> result.success(LockscreenState.isEnabled(activity))
                "hasOverlayPermission" -> result.success(hasOverlayPermission(activity))
                "requestOverlayPermission" -> {
                    // Só abre a tela de overlay quando a permissão ainda falta;
                    // `false` quando ela não pôde ser aberta.
                    result.success(
                        hasOverlayPermission(activity) ||
                            tryStart(
                                activity,
                                Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:${activity.packageName}"),
                                ),
                            ),
                    )
                }
                "salvarSessao" -> {
                    // Só guarda um token de verdade. `null` ou vazio é logout.
                    val token = call.argument<String>("token")
                    // isNullOrBlank also treats a whitespace-only token as logout.
                    if (token.isNullOrBlank()) SessaoLockscreen.limparToken(activity)
                    else SessaoLockscreen.salvarToken(activity, token)
                    result.success(true)
                }
                "limparSessao" -> {
                    SessaoLockscreen.limparToken(activity)
                    result.success(true)
                }
                "pedirPermissaoNotificacoes" -> result.success(pedirNotificacoes(activity))
                "pedirPermissaoTelaCheia" -> {
                    // O `||` não reabre a Configuração quando a permissão já existe.
                    result.success(
                        LancadorLockscreen.podeUsarFullScreen(activity) ||
                            LancadorLockscreen.abrirConfiguracaoFullScreen(activity),
                    )
                }
                "diagnosticoLockscreen" -> result.success(diagnosticar(activity))
                "perfilDispositivo" -> result.success(PerfilDispositivo.descrever(activity))
                "forcarModoDispositivo" -> {
                    // modo may be null; it is passed through unchanged.
                    PerfilDispositivo.forcarModo(activity, call.argument<String>("modo"))
                    // Valendo já, sem o usuário ter de desligar e religar.
                    if (LockscreenState.isEnabled(activity)) LockscreenService.start(activity)
                    // Returns the profile as it stands after the change, not the value that was
                    // requested.
                    result.success(PerfilDispositivo.descrever(activity))
                }
                "openBatterySettings" -> {
                    // A manufacturer sent by Dart overrides detection; null falls back to
                    // detectOem.
                    val fabricante = call.argument<String>("fabricante") ?: detectOem()
                    // The map reports only whether a manufacturer screen opened. A generic screen
                    // may have opened even when this is false.
                    val abriuTelaEspecifica = openBatterySettings(activity, fabricante)
                    result.success(
                        mapOf(
                            "fabricante" to fabricante,
                            "telaEspecificaAberta" to abriuTelaEspecifica,
                        ),
                    )
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Fabricante simplificado ("xiaomi", "samsung", "motorola" ou "outros"). */
    fun detectOem(): String {
        // Locale.ROOT keeps lowercasing independent of the device language.
        val fabricante = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val marca = Build.BRAND.lowercase(Locale.ROOT)
        return when {
            // Any of the three names in either the manufacturer or the brand field maps to
            // "xiaomi". This check runs before the others.
            listOf("xiaomi", "redmi", "poco").any { fabricante.contains(it) || marca.contains(it) } -> "xiaomi"
            fabricante.contains("samsung") -> "samsung"
            fabricante.contains("motorola") -> "motorola"
            else -> "outros"
        }
    }

    /** Estado real de tudo de que a lockscreen depende. */
    private fun diagnosticar(context: Context): Map<String, Any> = mapOf(
        "ativa" to LockscreenState.isEnabled(context),
        "notificacoesLigadas" to LancadorLockscreen.notificacoesLigadas(context),
        "temTelaCheia" to LancadorLockscreen.podeUsarFullScreen(context),
        "temOverlay" to hasOverlayPermission(context),
        "sdk" to Build.VERSION.SDK_INT,
    )

    /**
     * Decide e executa o pedido de notificações. Devolve o que foi feito, para a
     * tela poder reagir (ver [PEDIDO_NADA_ABRIU]).
     */
    private fun pedirNotificacoes(activity: Activity): String {
        // True only on API 33+ with POST_NOTIFICATIONS not granted.
        val precisaRuntime =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        // Já pedido antes e sem rationale: o diálogo do sistema não aparece mais.
        val dialogoAindaAparece =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !(jaPedimosNotificacoes(activity) &&
                    !activity.shouldShowRequestPermissionRationale(
                        Manifest.permission.POST_NOTIFICATIONS,
                    ))
        return when (
            decidirPedidoNotificacoes(
                notificacoesLigadas = LancadorLockscreen.notificacoesLigadas(activity),
                precisaPermissaoRuntime = precisaRuntime,
                dialogoAindaAparece = dialogoAindaAparece,
            )
        ) {
            // Returns before the user answers; requestPermissions does not wait.
            PEDIDO_DIALOGO -> {
                // Marca antes de pedir: a próxima leitura já sabe que o diálogo foi usado.
                marcarNotificacoesPedidas(activity)
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_POST_NOTIFICATIONS,
                )
                PEDIDO_DIALOGO
            }
            // Sem o diálogo, a saída é a tela de Configurações.
            PEDIDO_CONFIGURACOES ->
                if (abrirNotificacoesDoApp(activity)) PEDIDO_CONFIGURACOES else PEDIDO_NADA_ABRIU
            else -> PEDIDO_JA_CONCEDIDA
        }
    }

    /**
     * Tela de Notificações do próprio app. Cai para os detalhes do app antes do
     * Android 8, que não tem uma tela só para as notificações.
     *
     * Devolve se alguma tela abriu.
     */
    private fun abrirNotificacoesDoApp(context: Context): Boolean {
        // API 26 is Android 8, the first version with a per-app notification screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val abriu = tryStart(
                context,
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
            // If that screen fails to open, the code falls through to the app details screen.
            if (abriu) return true
        }
        return tryStart(
            context,
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    }

    /** Se o diálogo de notificações já foi pedido alguma vez. */
    private fun jaPedimosNotificacoes(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_NOTIFICACOES_PEDIDAS, false)

    /**
     * apply() writes to disk in the background, but the next getBoolean already sees true.
     */
    private fun marcarNotificacoesPedidas(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_NOTIFICACOES_PEDIDAS, true).apply()
    }

    private fun hasOverlayPermission(context: Context): Boolean =
        Settings.canDrawOverlays(context)

    /**
     * Called from "enable". It also marks the dialog as asked, so a later pedirNotificacoes knows
     * the dialog was already used.
     */
    private fun requestNotificationPermissionIfNeeded(activity: Activity) {
        // Before Android 13 notifications need no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            marcarNotificacoesPedidas(activity)
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS)
        }
    }

    /**
     * Abre a tela de bateria/inicialização automática do fabricante, se houver;
     * senão, as configurações gerais. Devolve se a tela específica abriu.
     */
    private fun openBatterySettings(context: Context, fabricante: String): Boolean {
        // Samsung devices get two class names, tried in order. Other manufacturers get none and go
        // straight to the generic screens.
        val tentativas: List<Intent> = when (fabricante) {
            "xiaomi" -> listOf(
                Intent().setComponent(ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                )),
            )
            "samsung" -> listOf(
                Intent().setComponent(ComponentName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity",
                )),
                Intent().setComponent(ComponentName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity",
                )),
            )
            else -> emptyList()
        }
        for (intent in tentativas) {
            // The first screen that opens ends the search.
            if (tryStart(context, intent)) return true
        }
        // Opção "ignorar otimizações de bateria".
        val abriuOtimizacao = tryStart(
            context,
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )
        // Returns false even though a screen opened: the result only says whether a manufacturer
        // screen opened.
        if (abriuOtimizacao) return false
        // Último recurso: detalhes do app.
        tryStart(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
        // Nenhuma tela específica do fabricante abriu.
        return false
    }

    /** Inicia a Intent sem supor que o aparelho a conhece. */
    internal fun tryStart(context: Context, intent: Intent): Boolean = try {
        // NEW_TASK is needed because callers may pass a non-Activity Context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        // No activity on this device handles the Intent.
        false
    } catch (_: SecurityException) {
        // The target exists but may not be started by this app.
        false
    }

    /**
     * The same request code is used by both notification request paths.
     */
    private const val REQ_POST_NOTIFICATIONS = 4001
    private const val PREFS = "zalvovo_lockscreen"
    /**
     * This object only ever sets the flag to true. It persists across launches.
     */
    private const val KEY_NOTIFICACOES_PEDIDAS = "notificacoes_pedidas"
}
