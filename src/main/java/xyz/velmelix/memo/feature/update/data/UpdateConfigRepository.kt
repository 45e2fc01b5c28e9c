/*
 * Fetches the update config with a conditional GET and falls back to the last good copy kept in
 * AppSettingsStore. refresh writes the raw body and its ETag only after parseUpdateConfig accepts
 * the body, so cached() reparses that same body later.
 */
package xyz.velmelix.memo.feature.update.data

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import java.util.concurrent.CancellationException
import xyz.velmelix.memo.core.log.AppLog
import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.feature.update.domain.UpdateConfig

const val UPDATE_CONFIG_URL = "https://app.example/config.json"

/**
 * Источник сведений о доступных версиях клиентов — `config.json`.
 *
 * Последний удачно скачанный ответ кэшируется, и проверка обновлений продолжает
 * работать офлайн на основе кэша.
 */
class UpdateConfigRepository(
    clientFactory: () -> HttpClient,
    private val store: AppSettingsStore,
    private val url: String = System.getProperty("aprenzo.update.config") ?: UPDATE_CONFIG_URL,
) {
    /**
     * The factory runs only when refresh first needs the client, so calling cached() alone never
     * builds one.
     */
    private val client by lazy(clientFactory)

    /** Последняя удачно скачанная копия — без сети. */
    fun cached(): UpdateConfig? = store.getString(KEY_JSON)?.let(::parseUpdateConfig)

    /**
     * Свежий `config.json`. При неуспехе (нет сети, ошибка сервера, битый ответ)
     * отдаёт последнюю удачную копию или `null`, если не качали ни разу. Бросает
     * только при отмене корутины.
     */
    suspend fun refresh(): UpdateConfig? =
        try {
            // Условный GET: ETag — версия самого файла.
            val response =
                client.prepareGet(url) {
                    // An empty stored ETag is skipped, so no blank If-None-Match header is sent.
                    store.getString(KEY_ETAG)?.takeIf { it.isNotEmpty() }?.let {
                        header(HttpHeaders.IfNoneMatch, it)
                    }
                }.execute()
            if (response.status.value != 200) {
                // Любой ответ кроме 200 (в том числе 304 — файл не изменился) — отдаём кэш.
                cached()
            } else {
                val body = response.bodyAsText()
                val parsed = parseUpdateConfig(body)
                if (parsed != null) {
                    // Кэшируем только разобранный ответ вместе с его ETag.
                    store.putString(KEY_JSON, body)
                    // A response without an ETag stores an empty string, which replaces the old
                    // tag, so the next request is unconditional.
                    store.putString(KEY_ETAG, response.headers[HttpHeaders.ETag].orEmpty())
                } else {
                    // Битый файл не должен стереть рабочую копию.
                    AppLog.w(LOG_TAG, "config.json unreadable, keeping the last copy")
                }
                // Nothing was written when parsing failed, so cached() returns the previous body,
                // or null on first run.
                parsed ?: cached()
            }
        } catch (e: CancellationException) {
            // Rethrown so the coroutine's cancellation propagates instead of the generic catch
            // below turning it into a cache read.
            throw e
        } catch (e: Exception) {
            AppLog.w(LOG_TAG, "config.json not fetched: ${e::class.simpleName}")
            cached()
        }

    private companion object {
        const val LOG_TAG = "Update"

        const val KEY_JSON = "update.config_json"

        const val KEY_ETAG = "update.config_etag"
    }
}
