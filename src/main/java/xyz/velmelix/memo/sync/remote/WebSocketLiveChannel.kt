/*
 * Keeps an authenticated WebSocket open to the server's live endpoint, turns incoming "changed"
 * messages into sync callbacks, and detects connections that went silent. Inside the session,
 * three coroutines share state. A worker runs onOpen and then one onChanged per conflated signal.
 * A pinger sends pings and cancels the incoming stream after too long a silence. The receive loop
 * refreshes the shared `heard` mark and fills the signal channel. The loop's finally stops the
 * pinger and closes the channel, and listen returns only after the worker has drained.
 */
package xyz.velmelix.memo.sync.remote

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.parameter
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import xyz.velmelix.memo.core.log.AppLog
import xyz.velmelix.memo.sync.LiveChannel

/**
 * [LiveChannel] realizado con WebSocket de Ktor: el servidor mantiene una
 * conexión "viva" que avisa cuando la cuenta ha subido algo, para que los
 * dispositivos vean los cambios enseguida, no solo al volver a conectar.
 *
 * La señal que llega no dice qué cambió, así que el avisado lanza siempre un
 * ciclo completo de sincronización. Por eso la señal se guarda en un buzón de
 * una sola plaza: si se avisa mientras un ciclo aún se está ejecutando, se
 * pide UN ciclo más al terminar, y no una cola con una señal por cambio.
 */
class WebSocketLiveChannel(
    private val client: HttpClient,
    baseUrl: String,
    private val auth: AuthProvider,
    private val deviceId: String,
    /** Cada cuánto se manda un ping para que la conexión no quede quieta. Si
     *  en dos intervalos seguidos no llega ningún frame, la conexión se da
     *  por muerta y se avisa de ello. */
    internal val keepAliveMillis: Long = KEEP_ALIVE_MILLIS,
) : LiveChannel {

    /** URL del socket: misma base que la API (https→wss) más la ruta. */
    private val url: String =
        baseUrl.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") + "/v1/live"

    /**
     * Suspends for the whole life of one connection. It returns normally when the server closes
     * the socket and throws LiveConnectionLost when the pinger declares the link dead, so callers
     * must call it again to reconnect.
     */
    override suspend fun listen(onOpen: suspend () -> Unit, onChanged: suspend () -> Unit) {
        // The token is read once, before connecting. Without one, no connection is attempted, and
        // each new call to listen fetches a fresh token.
        val token = auth.accessToken() ?: throw NotSignedInException()
        AppLog.d(TAG, "connecting to $url")
        client.webSocket(
            urlString = url,
            request = {
                bearerAuth(token)
                // Id del dispositivo como parámetro de la URL.
                parameter("device", deviceId)
            },
        ) {
            AppLog.i(TAG, "open")
            // onOpen y onChanged se ejecutan uno a uno en una corrutina propia: si se
            // lanzaran por cada frame, dos señales que lleguen casi a la vez arrancarían
            // dos ciclos de sincronización a la vez.
            val signals = Channel<Unit>(Channel.CONFLATED)
            // onOpen always finishes before the first onChanged. consumeEach ends only when
            // `signals` is closed in the finally below, so this job outlives the receive loop by
            // at most the cycle in progress plus one pending signal.
            val worker = launch {
                onOpen()
                signals.consumeEach { onChanged() }
            }
            // La conexión puede estar muerta sin que llegue el frame de cierre,
            // y entonces `incoming` se queda esperando para siempre. Los pings
            // salientes cada keepAliveMillis provocan tráfico; si en dos
            // intervalos no ha llegado nada, se corta el bucle y listen()
            // termina con LiveConnectionLost.
            var heard = TimeSource.Monotonic.markNow()
            // Written by the pinger and read after the loop. It separates a self-inflicted
            // cancellation from any other.
            var declaredDead = false
            val pinger = launch {
                while (isActive) {
                    delay(keepAliveMillis.milliseconds)
                    // With the default of 45000 ms, the check runs every 45 s and trips once more
                    // than 90000 ms have passed since the last frame. Because the check only runs
                    // after each delay, a dead link is reported between about two and three
                    // intervals after its last frame.
                    if (heard.elapsedNow().inWholeMilliseconds > keepAliveMillis * 2) {
                        AppLog.w(TAG, "no answer to ping for ${heard.elapsedNow().inWholeSeconds} s: connection lost")
                        declaredDead = true
                        // Cancelar `incoming` hace que el for de abajo termine
                        // con una CancellationException, que se traduce luego
                        // en LiveConnectionLost.
                        incoming.cancel()
                        break
                    }
                    // Sent only while the link still counts as alive. Any reply or other frame
                    // resets `heard` in the loop below.
                    send(Frame.Text(PING))
                    AppLog.d(TAG, "→ ping")
                }
            }
            try {
                for (frame in incoming) {
                    // Cualquier frame entrante prueba que la conexión vive
                    // (respuesta al ping o un changed real, da igual).
                    heard = TimeSource.Monotonic.markNow()
                    // Non-text frames are ignored here but have already refreshed `heard`.
                    if (frame is Frame.Text) {
                        val text = frame.readText()
                        if (isChangedSignal(text)) {
                            AppLog.i(TAG, "← changed: another device uploaded, syncing")
                            // On an open conflated channel, trySend always succeeds and replaces
                            // any pending signal, so the result is not checked.
                            signals.trySend(Unit) // buzón de una plaza: los extra se pierden a posta
                        } else {
                            // The first 40 characters are enough to tell unknown messages apart in
                            // the log.
                            AppLog.d(TAG, "← ${text.take(40)}")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancelado por nosotros (el caso de arriba, conexión muerta):
                // se revela como "conexión perdida". Cualquier otra
                // cancelación SÍ se propaga intacta.
                if (!declaredDead) throw e
            } finally {
                // Cancelling the pinger first keeps it from cancelling `incoming` after the loop
                // has already ended. Closing `signals` lets the worker's consumeEach finish.
                pinger.cancel()
                signals.close()
            }
            // No close frame is expected from a dead link, so its close reason is not awaited.
            if (!declaredDead) {
                // closeReason puede no estar listo aún en el instante justo del
                // cierre: se espera como mucho un segundo.
                val reason = withTimeoutOrNull(1_000) { closeReason.await() }
                AppLog.i(TAG, "closed: ${reason?.code ?: "-"} ${reason?.message ?: ""}".trimEnd())
            }
            // Espera a que el ciclo que esté en marcha acabe antes de volver.
            worker.join()
            // Thrown only after worker.join, so a sync cycle already running always completes
            // before the caller sees the loss.
            if (declaredDead) throw LiveConnectionLost()
        }
    }

    companion object {
        const val TAG = "Live"
        const val PING = "ping"
        /**
         * The connection is declared dead after just over twice this value (90 s).
         */
        const val KEEP_ALIVE_MILLIS = 45_000L

        /** ¿Es el aviso "changed"? Solo se mira el campo "t"; un mensaje que
         *  no se puede leer o de otro tipo cuenta como que no. */
        fun isChangedSignal(text: String): Boolean =
            runCatching {
                ((Json.parseToJsonElement(text) as? JsonObject)
                    ?.get("t") as? JsonPrimitive)?.contentOrNull == "changed"
            }.getOrDefault(false)
    }
}
