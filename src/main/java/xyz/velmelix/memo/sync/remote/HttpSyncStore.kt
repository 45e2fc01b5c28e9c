/*
 * Maps the sync store operations onto an HTTP file API. Every call goes through authorized, which
 * supplies the access token, retries once after a 401 and rejects 426, before each method
 * interprets the remaining status codes itself.
 */
package xyz.velmelix.memo.sync.remote

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import xyz.velmelix.memo.sync.SyncStore

/**
 * Ein [SyncStore], der die Aprenzo-API aufruft (`/v1/files/...`).
 *
 * 401 = Unauthorized: einmaliger Retry nach erzwungenem Token-Refresh.
 * 426 wird als API-Fehler geworfen. Ohne Token wirft jeder Aufruf
 * [NotSignedInException].
 */
internal class HttpSyncStore(
    private val api: AprenzoApi,
    private val auth: AuthProvider,
) : SyncStore {

    override suspend fun list(prefix: String): List<String> {
        val response = authorized(HttpMethod.Get, "/v1/files") { parameter("prefix", prefix) }
        val data = response.json()
        if (response.status.value != 200) throw response.apiError(data)
        // A missing or non-array "files" yields an empty list; elements that are not objects or
        // lack a primitive "path" are dropped.
        val files = data["files"] as? JsonArray ?: return emptyList()
        return files.mapNotNull { ((it as? JsonObject)?.get("path") as? JsonPrimitive)?.contentOrNull }
    }

    override suspend fun get(path: String): ByteArray? {
        val response = authorized(HttpMethod.Get, "/v1/files/$path")
        return when (response.status.value) {
            200 -> response.readRawBytes()
            // An absent file is reported as null, not as an error.
            404 -> null
            else -> throw response.apiError(response.json())
        }
    }

    override suspend fun put(path: String, bytes: ByteArray) {
        val response = authorized(HttpMethod.Put, "/v1/files/$path") {
            setBody(ByteArrayContent(bytes, ContentType.Application.OctetStream))
        }
        // Only 204 counts as success; 200 with a body would still throw.
        if (response.status.value != 204) throw response.apiError(response.json())
    }

    override suspend fun delete(path: String) {
        val response = authorized(HttpMethod.Delete, "/v1/files/$path")
        // 404 is accepted, so deleting an already absent path succeeds.
        if (response.status.value != 204 && response.status.value != 404) {
            throw response.apiError(response.json())
        }
    }

    private suspend fun authorized(
        method: HttpMethod,
        path: String,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        var accessToken = auth.accessToken() ?: throw NotSignedInException()
        var response = api.call(method, path, accessToken, configure = configure)
        // Exactly one retry: the rejected token is handed back so the provider can refresh it;
        // null means no refresh is possible.
        if (response.status.value == 401) {
            accessToken = auth.tokenRejected(accessToken) ?: throw NotSignedInException()
            response = api.call(method, path, accessToken, configure = configure)
            // A second 401 ends the attempt instead of looping.
            if (response.status.value == 401) throw NotSignedInException()
        }
        // Checked after the retry, so it applies to whichever response is final.
        if (response.status.value == 426) throw response.apiError(response.json())
        return response
    }
}
