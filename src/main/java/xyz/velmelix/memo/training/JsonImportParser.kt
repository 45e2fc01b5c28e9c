/*
 * Reads the JSON that a set export writes and the AI prompt asks for:
 * {"language": ..., "items": [{"type", "front", "back", "example", "tags"}]}, or a bare array of
 * items. It never throws: bad input gives an issue. Items are checked and deduplicated as in
 * DelimitedImportParser; an issue's line is the 1-based item number.
 */
package xyz.velmelix.memo.training

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import xyz.velmelix.memo.core.speech.normalizeLanguageTag

/**
 * Parses import text into an ImportReport without throwing: it strips a leading byte-order mark,
 * parses the JSON, takes the item list from either a bare array or the root object's "items", and
 * reads the language only from an object root. Each element then passes, in order, an object
 * check, a type check, a front/back check, tag collection and a duplicate check. The first failing
 * check records one issue and skips the element. Only elements that pass every check become items,
 * and they keep their input order.
 */
object JsonImportParser {
    fun parse(text: String): ImportReport {
        // Any parse failure ends here with no items, one issue whose line is null, and a null
        // language.
        val root = runCatching { Json.parseToJsonElement(text.removePrefix("\uFEFF")) }.getOrElse {
            return ImportReport(emptyList(), listOf(ImportIssue(null, "Invalid JSON: ${it.message}", null)), null)
        }
        // An object root without an "items" array, or a primitive root, gives this issue; an empty
        // array gives an empty report with no issues.
        val list = when (root) {
            is JsonArray -> root
            is JsonObject -> root["items"] as? JsonArray
            else -> null
        } ?: return ImportReport(emptyList(), listOf(ImportIssue(null, "Expected an \"items\" array", null)), null)
        // A bare-array root, a missing language, JSON null or a non-primitive value all leave the
        // language null.
        val language = ((root as? JsonObject)?.get("language") as? JsonPrimitive)?.contentOrNull
            ?.let(::normalizeLanguageTag)

        val issues = mutableListOf<ImportIssue>()
        val items = mutableListOf<LearningItem>()
        val seen = mutableSetOf<String>()
        list.forEachIndexed { zeroBased, element ->
            val number = zeroBased + 1
            // The element's own JSON text is attached to any issue for it.
            val raw = element.toString()
            val obj = element as? JsonObject ?: run {
                issues += ImportIssue(number, "Expected an object", raw)
                return@forEachIndexed
            }
            val typeName = obj.string("type").orEmpty()
            // Matching ignores case and surrounding spaces, so " Word " is accepted; the message
            // shows the name untrimmed, and a missing type reads as ''.
            val type = when (typeName.trim().lowercase()) {
                "word" -> LearningItemType.WORD
                "phrase" -> LearningItemType.PHRASE
                else -> {
                    issues += ImportIssue(number, "Unknown type '$typeName'", raw)
                    return@forEachIndexed
                }
            }
            val front = obj.string("front")?.trim().orEmpty()
            val back = obj.string("back")?.trim().orEmpty()
            if (front.isEmpty() || back.isEmpty()) {
                issues += ImportIssue(number, "front and back are required", raw)
                return@forEachIndexed
            }
            // A string tag value is split on ';' and ','; "a; b,,a" gives {a, b}. For arrays,
            // non-primitive entries are dropped.
            val tags = when (val t = obj["tags"]) {
                is JsonArray -> t.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                is JsonPrimitive -> t.contentOrNull?.split(';', ',').orEmpty()
                else -> emptyList()
            }.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            val item = LearningItem(
                id = stableItemId(type, front, back),
                type = type,
                front = front,
                back = back,
                example = obj.string("example")?.trim()?.takeIf { it.isNotEmpty() },
                tags = tags,
            )
            // The key ignores case and the example, so "Hola"/"hello" after "hola"/"Hello" is
            // reported as a duplicate; the first one is kept.
            if (!seen.add("${item.type}|${item.front.lowercase()}|${item.back.lowercase()}")) {
                issues += ImportIssue(number, "Duplicate item skipped", raw)
                return@forEachIndexed
            }
            items += item
        }
        return ImportReport(items, issues, language)
    }

    /**
     * Returns null for a missing key, an object or array value, or JSON null; numbers and booleans
     * come back as their text.
     */
    private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull
}
