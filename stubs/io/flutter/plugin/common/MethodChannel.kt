// Stand-in do embedding do Flutter (io.flutter), que nenhum registro serve aqui: só os membros
// que o app chama. Nenhum Dart roda; ver o README.
package io.flutter.plugin.common

/**
 * Leva chamadas, pelo nome do canal, entre os handlers nativos do app e o lado Dart, na hora
 * (síncrono). Sem Dart aqui, quem chama faz o papel dele: [send] chega ao handler nativo do
 * canal, e [setDartHandler] põe o handler que o `invokeMethod` do app alcança.
 */
class BinaryMessenger {
    private val nativos = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dart = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart -> nativo. Sem handler nativo no canal: notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        nativos[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        dart[channel] = handler
    }

    internal fun setNativeHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        nativos[channel] = handler
    }

    /** Nativo -> Dart. Sem handler Dart no canal: notImplemented. */
    internal fun invokeDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        dart[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    internal fun desligar() {
        nativos.clear()
        dart.clear()
    }
}

/** Chamada de método: nome e argumentos (um Map quando há argumentos por nome). */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setNativeHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        messenger.invokeDart(name, MethodCall(method, arguments), callback)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
