/*
 * Turns an analytics event's properties into the one JSON object string stored in the properties
 * column, and back. A stored string that does not decode gives an empty map.
 */
package xyz.velmelix.memo.core.telemetry.analytics.data

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal object AnalyticsJson {
    private val serializer = MapSerializer(String.serializer(), String.serializer())

    fun encodeProperties(properties: Map<String, String>): String =
        Json.encodeToString(serializer, properties)

    fun decodeProperties(raw: String): Map<String, String> =
        runCatching { Json.decodeFromString(serializer, raw) }.getOrDefault(emptyMap())
}
