/*
 * Wraps the sign-in, token refresh, logout and account deletion calls as suspend functions. Each
 * one builds a JSON body, sends it through call, and maps the status code and the body's "error"
 * string to a result type or an exception. Every request is built in call. It joins the trimmed
 * base with the path, sets the method, adds a bearer token when one is given and sends the body as
 * JSON text. Code and link sign-ins share the private verify method, so both decode the same
 * success and error shapes. The only state is the base URL, so the calls can be made in any order.
 */
package xyz.velmelix.memo.sync.remote

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Thin typed wrapper over the Aprenzo auth and account endpoints.
 * HTTP goes through an injected [HttpClient]. This class does not manage tokens or retry a
 * rate-limited call.
 *
 * @param baseUrl the API origin; a trailing slash is trimmed.
 */
class AprenzoApi(
    private val client: HttpClient,
    baseUrl: String,
) {
    /**
     * Paths all begin with "/", so a base ending in "/" joined with "/v1/account" would otherwise
     * give "//v1/account".
     */
    private val base = baseUrl.trimEnd('/')

    /**
     * Starts an email sign-in. [language] is sent to the server as `lang`.
     */
    suspend fun startEmailLogin(email: String, language: String): StartLoginResult {
        val body = buildJsonObject { put("email", email); put("lang", language) }
        val response = call(HttpMethod.Post, "/v1/auth/email/start", body = body)
        val json = response.json()
        return when {
            // Only 200 counts as success. Missing fields fall back to 900 for expiry and 60 for
            // resend, and link mode is false unless "link" holds true.
            response.status.value == 200 -> StartLoginResult.Sent(
                expiresInSeconds = json.int("expiresIn") ?: 900,
                resendInSeconds = json.int("resendIn") ?: 60,
                withLink = (json["link"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
            // Error codes are matched in order against the body's "error" string whatever the
            // status. For example, {"error":"too_soon"} with no retryAfter gives TooSoon(60),
            // while rate_limited defaults to 3600. An unmatched or missing code throws.
            json.string("error") == "too_soon" ->
                StartLoginResult.TooSoon(json.int("retryAfter") ?: 60)
            json.string("error") == "rate_limited" ->
                StartLoginResult.RateLimited(json.int("retryAfter") ?: 3600)
            json.string("error") == "bad_email" -> StartLoginResult.BadEmail
            json.string("error") == "mail_failed" -> StartLoginResult.MailFailed
            else -> throw response.apiError(json)
        }
    }

    /** Verifies an emailed [code]. */
    suspend fun verifyCode(email: String, code: String, deviceName: String?): VerifyResult =
        verify(
            buildJsonObject {
                put("email", email)
                put("code", code)
                // When deviceName is null the key is left out of the body rather than sent as JSON
                // null.
                deviceName?.let { put("deviceName", it) }
            },
        )

    /** Verifies a sign-in [token] from an emailed link. */
    suspend fun verifyLinkToken(token: String, deviceName: String?): VerifyResult =
        verify(
            buildJsonObject {
                put("token", token)
                deviceName?.let { put("deviceName", it) }
            },
        )

    private suspend fun verify(body: JsonObject): VerifyResult {
        val response = call(HttpMethod.Post, "/v1/auth/email/verify", body = body)
        val json = response.json()
        if (response.status.value == 200) {
            // newAccount is true only when the field's content is the text "true", so an absent or
            // null field reads as false.
            return VerifyResult.SignedIn(tokens = json.tokens(), newAccount = (json["newAccount"] as? JsonPrimitive)?.contentOrNull == "true")
        }
        // Both missing_code and invalid_code become WrongCode, so callers can't tell them apart.
        // Any other code, or a body with no "error", throws.
        return when (json.string("error")) {
            "missing_code", "invalid_code" -> VerifyResult.WrongCode
            "invalid_link" -> VerifyResult.LinkExpired
            "too_many_attempts" -> VerifyResult.TooManyAttempts
            else -> throw response.apiError(json)
        }
    }

    /** Returns fresh [Tokens] for [refreshToken], or `null` if Aprenzo rejects it (signed out). */
    suspend fun refresh(refreshToken: String): Tokens? {
        val body = buildJsonObject { put("refreshToken", refreshToken) }
        val response = call(HttpMethod.Post, "/v1/auth/refresh", body = body)
        val json = response.json()
        return when (response.status.value) {
            200 -> json.tokens()
            // A 401 means the refresh token was rejected and is returned as null rather than
            // thrown. Every other non-200 status throws.
            401 -> null
            else -> throw response.apiError(json)
        }
    }

    /** Logs out [refreshToken]; any status other than 204 is an error. */
    suspend fun logout(refreshToken: String) {
        val body = buildJsonObject { put("refreshToken", refreshToken) }
        val response = call(HttpMethod.Post, "/v1/auth/logout", body = body)
        // The body is read only on failure, where it feeds the error.
        if (response.status.value != 204) {
            throw response.apiError(response.json())
        }
    }

    /** Deletes the account (204). Throws [NotSignedInException] on a 401. */
    suspend fun deleteAccount(accessToken: String) {
        val response = call(HttpMethod.Delete, "/v1/account", accessToken = accessToken)
        // A 401 throws NotSignedInException without reading the body. Statuses other than 204 and
        // 401 read the body for apiError.
        when (response.status.value) {
            401 -> throw NotSignedInException()
            204 -> Unit
            else -> throw response.apiError(response.json())
        }
    }

    internal suspend fun call(
        method: HttpMethod,
        path: String,
        accessToken: String? = null,
        body: JsonObject? = null,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse = client.request("$base$path") {
        this.method = method
        accessToken?.let { bearerAuth(it) }
        if (body != null) setBody(TextContent(body.toString(), ContentType.Application.Json))
        // configure runs after the method, auth header and body are set, so it can override any of
        // them.
        configure()
    }
}

/*
 * Turns an HttpResponse body into a JsonObject, maps a failed response to an exception, and reads
 * typed fields and session tokens from the parsed body. Parsing never throws, so a bad body simply
 * leaves every field lookup returning null.
 */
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
