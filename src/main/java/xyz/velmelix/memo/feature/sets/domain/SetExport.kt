package xyz.velmelix.memo.feature.sets.domain

import xyz.velmelix.memo.training.LearningItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The data-only shape that crosses the share boundary: a set's title, its language, and its
 * materials.
 */
data class SetExport(
    /** The set's human name. The default file name uses it. */
    val title: String,
    /** Optional language tag the set was classed under. */
    val language: String?,
    val items: List<LearningItem>,
)

/*
 * Turns a SetExport into shareable text and a file name for it. render picks JSON or TXT; both
 * paths sort tags and omit absent values, and text destined for a single line passes through
 * oneLine first.
 */
// pretty-printed output for the JSON export
private val PrettyJson = Json { prettyPrint = true }

private const val MAX_FILE_BASE = 80

/**
 * Renders this set in [format] as user-readable text.
 */
fun SetExport.render(format: ExportFormat): String = when (format) {
    // The trailing newline makes the file end with a line break, as the TXT output does.
    ExportFormat.JSON -> PrettyJson.encodeToString(JsonObject.serializer(), toJson(this)) + "\n"

    ExportFormat.TXT -> buildString {
        appendLine("# Aprenzo set: ${oneLine(title)}")
        language?.let { appendLine("# language: $it") }
        items.forEach { item ->
            val fields = listOf(
                item.type.name,
                item.front, item.back, item.example.orEmpty(),
                item.tags.sorted().joinToString(",")
            )
            // Trailing empty fields are dropped, so an item with no example and no tags ends after
            // its back, e.g. "TYPE|f|b||" becomes "TYPE|f|b".
            appendLine(fields.joinToString("|") { txtField(it) }.trimEnd('|'))
        }
    }
}

private fun toJson(export: SetExport): JsonObject = buildJsonObject {
    // A null language or example and an empty tag list leave their keys out entirely rather than
    // writing null or [].
    export.language?.let { put("language", it) }
    putJsonArray("items") {
        export.items.forEach { item ->
            add(buildJsonObject {
                put("type", item.type.name)
                put("front", item.front)
                put("back", item.back)
                item.example?.let { put("example", it) }
                if (item.tags.isNotEmpty()) {
                    // Tags are sorted so the same set always exports identically.
                    putJsonArray("tags") { item.tags.sorted().forEach { add(JsonPrimitive(it)) } }
                }
            })
        }
    }
}

/** A `|`-separated field that stays on one line — `|` and newlines are structural in that format. */
private fun txtField(value: String): String = oneLine(value).replace('|', '/')

/**
 * Each run of line breaks, with the whitespace around it, becomes one space, e.g. "a \n\n b" gives
 * "a b".
 */
private fun oneLine(value: String): String =
    value.replace(Regex("\\s*[\\r\\n]+\\s*"), " ").trim()

/**
 * A filesystem-safe file name for [title] with [format]'s extension. Strips path separators and
 * control characters, collapses whitespace to underscores, trims dots and underscores at the ends,
 * and bounds the length.
 */
fun exportFileName(title: String, format: ExportFormat): String {
    // An empty result falls back to "Aprenzo_set", e.g. a title of "***".
    val base = title.trim()
        .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "")
        .replace(Regex("\\s+"), "_")
        .trim('.', '_')
        .take(MAX_FILE_BASE)
        .ifEmpty { "Aprenzo_set" }
    return "$base.${format.extension}"
}
