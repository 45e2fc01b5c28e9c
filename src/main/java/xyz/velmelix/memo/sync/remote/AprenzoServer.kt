/*
 * Holds the default sync API address and the factory for the HTTP client. The client always has
 * WebSockets and the identity header, and gets request logging only when AppLog is enabled.
 */
package xyz.velmelix.memo.sync.remote

import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingFormat
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import xyz.velmelix.memo.core.log.AppLog
import xyz.velmelix.memo.feature.update.domain.CLIENT_HEADER
import xyz.velmelix.memo.feature.update.domain.clientHeaderValue

const val DEFAULT_API_URL = "https://api.sync.example"

/** The sync API base: the aprenzo.api system property, else [DEFAULT_API_URL]. */
fun syncApiUrl(): String = System.getProperty("aprenzo.api") ?: DEFAULT_API_URL

/**
 * Builds the [HttpClient]: installs WebSockets and stamps the client identity header on every
 * request.
 *
 * When [AppLog] is enabled, requests and responses are logged at INFO level through [AppLog].
 * The `Authorization` header is redacted so the bearer token never lands in the log.
 */
fun aprenzoHttpClient(): HttpClient = HttpClient {
    // Non-2xx responses don't throw here, so callers check the status themselves, for example with
    // json() and apiError().
    expectSuccess = false
    install(WebSockets)
    defaultRequest { header(CLIENT_HEADER, clientHeaderValue()) }
    // This is checked once, when the client is built. Changing AppLog later doesn't add logging to
    // an existing client or remove it.
    if (AppLog.enabled) {
        install(Logging) {
            level = LogLevel.INFO
            format = LoggingFormat.OkHttp
            logger = object : Logger {
                // Every log line goes to AppLog.d under the tag "Http".
                override fun log(message: String) = AppLog.d("Http", message)
            }
            sanitizeHeader { it == "Authorization" }
        }
    }
}
