/*
 * Stores the Session as one JSON string under a single fixed key and reads it back. save writes
 * five fields and load rebuilds them, returning null on any failure instead of throwing.
 */
package xyz.velmelix.memo.sync.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import xyz.velmelix.memo.sync.SecretStore

/**
 * A [SessionStore] backed by the [SecretStore]. Serialized as a single JSON blob; a corrupt
 * or missing blob is treated as signed-out.
 */
class SecretSessionStore(private val secrets: SecretStore) : SessionStore {
    override fun load(): Session? {
        // With no stored value, load returns null before any parsing.
        val raw = secrets.get(NAME) ?: return null
        // runCatching catches both JSON parse errors and the IllegalStateException from
        // requiredString, so a partial blob also reads as no session.
        return runCatching {
            val json = Json.parseToJsonElement(raw).jsonObject
            Session(
                userId = json.requiredString("userId"),
                sessionId = json.requiredString("sessionId"),
                accessToken = json.requiredString("accessToken"),
                accessExpiresAt = (json["accessExpiresAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
                refreshToken = json.requiredString("refreshToken"),
            )
        }.getOrNull()
    }

    override fun save(session: Session?) {
        secrets.put(
            NAME,
            session?.let {
                buildJsonObject {
                    put("userId", it.userId)
                    put("sessionId", it.sessionId)
                    put("accessToken", it.accessToken)
                    // Written as a JSON number, which load reads back with longOrNull.
                    put("accessExpiresAt", it.accessExpiresAt)
                    put("refreshToken", it.refreshToken)
                }.toString()
            },
        )
    }

    /**
     * A JSON null, an object or an array under the key also counts as missing.
     */
    private fun JsonObject.requiredString(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull ?: error("$key missing")

    private companion object {
        // Because the key is fixed, each SecretStore holds at most one session.
        const val NAME = "session"
    }
}
