/*
 * Posts one analytics batch as JSON to the collector and maps the answer to a SendResult: 2xx is
 * sent, 429, 5xx and a failed connection are worth retrying, any other status is refused.
 */
package xyz.velmelix.memo.core.telemetry.analytics.data

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsBatch
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsSender
import xyz.velmelix.memo.core.telemetry.analytics.SendResult

/**
 * Sends one batch per call and keeps no state between calls, so a retry of the same batch builds
 * the same body again. The client and the full collector URL come from the caller.
 */
class HttpAnalyticsSender(private val client: HttpClient, private val url: String) : AnalyticsSender {
    override suspend fun send(batch: AnalyticsBatch): SendResult {
        // The body is {"context": {six install fields}, "events": [{"name", "properties",
        // "atMillis"}, ...]}. An empty event list still sends "events": [].
        val body = buildJsonObject {
            putJsonObject("context") {
                put("installId", batch.context.installId)
                put("platform", batch.context.platform)
                put("build", batch.context.build)
                put("os", batch.context.os)
                put("language", batch.context.language)
                put("installWeek", batch.context.installWeek)
            }
            putJsonArray("events") {
                batch.events.forEach { event ->
                    add(buildJsonObject {
                        put("name", event.name)
                        // Each property value becomes a JSON string, so a value of "3" is sent as
                        // "3" and not as the number 3.
                        put("properties", JsonObject(event.properties.mapValues { JsonPrimitive(it.value) }))
                        put("atMillis", event.atMillis)
                    })
                }
            }
        }
        // Only the numeric status code is read. The response body is ignored.
        val status = try {
            client.post(url) { setBody(TextContent(body.toString(), ContentType.Application.Json)) }.status.value
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SendResult.FAILED
        }
        // Some traced statuses: 204 gives SENT; 429 and 503 give FAILED; 400 and 404 give REFUSED.
        // A 3xx or 1xx status also falls through to REFUSED.
        return when {
            status in 200..299 -> SendResult.SENT
            status == 429 || status >= 500 -> SendResult.FAILED
            else -> SendResult.REFUSED
        }
    }
}
