/*
 * Turns an HttpResponse body into a JsonObject, maps a failed response to an exception, and reads
 * typed fields and session tokens from the parsed body. Parsing never throws, so a bad body simply
 * leaves every field lookup returning null.
 */
package xyz.velmelix.memo.sync.remote

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

suspend fun HttpResponse.json(): JsonObject {
    val text = bodyAsText()
    if (text.isBlank()) return JsonObject(emptyMap())
    // A body that isn't JSON, or is JSON but not an object (an array, say), gives an empty object
    // instead of an exception.
    return runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))
}

/**
 * Status 426 always becomes UpdateRequiredException with minBuild, which may be null. Any other
 * status keeps the body's "error" string.
 */
fun HttpResponse.apiError(json: JsonObject): Exception =
    if (status.value == 426) UpdateRequiredException(json.int("minBuild"))
    else AprenzoApiException(status.value, json.string("error"))

// Session/response fields (userId, sessionId, tokens, minBuild).
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * intOrNull parses the primitive's content, so a quoted "42" also yields 42. Out-of-range or
 * non-numeric values give null.
 */
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/**
 * A missing string field throws IllegalStateException through error(), while a missing expiresIn
 * falls back to 3600.
 */
internal fun JsonObject.tokens(): Tokens = Tokens(
    userId = string("userId") ?: error("userId missing"),
    sessionId = string("sessionId") ?: error("sessionId missing"),
    accessToken = string("accessToken") ?: error("accessToken missing"),
    expiresInSeconds = long("expiresIn") ?: 3600,
    refreshToken = string("refreshToken") ?: error("refreshToken missing"),
)
