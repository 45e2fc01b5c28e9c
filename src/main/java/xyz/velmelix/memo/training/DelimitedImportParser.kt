/*
 * Turns delimited text into learning items, one item per line, and collects an issue for every
 * line it rejects. Each line is trimmed and checked in order: comment or header, blank, field
 * count, type, then required fields. A line that fails a check is reported once and skipped, so a
 * later check never sees it. Lines that pass are built into items and deduplicated before they are
 * kept.
 */
package xyz.velmelix.memo.training

import xyz.velmelix.memo.core.speech.normalizeLanguageTag

object DelimitedImportParser {
    fun parse(input: String, delimiter: Char = '|'): ImportReport {
        val issues = mutableListOf<ImportIssue>()
        val items = mutableListOf<LearningItem>()
        val seen = mutableSetOf<String>()
        var declaredLanguage: String? = null
        input.lineSequence().forEachIndexed { zeroBased, originalLine ->
            val lineNumber = zeroBased + 1
            // A leading byte-order mark is removed so that a header or type field on the first
            // line is still recognized.
            val line = originalLine.trim().removePrefix("\uFEFF")
            if (line.startsWith("#")) {
                if (declaredLanguage == null) {
                    // Only the first matching language header counts, and later ones are ignored.
                    // For example, "# language: en" captures "en", which is then normalized. Other
                    // lines starting with # are treated as comments.
                    declaredLanguage = LanguageHeader.find(line)?.groupValues?.get(1)?.let(::normalizeLanguageTag)
                }
                return@forEachIndexed
            }
            if (line.isEmpty()) return@forEachIndexed

            // Fields past index 4 are ignored. A delimiter inside a field splits that field,
            // because no escaping is supported.
            val parts = line.split(delimiter).map { it.trim() }
            if (parts.size < 3) {
                issues += ImportIssue(lineNumber, "Expected at least 3 fields: type|front|back", originalLine)
                return@forEachIndexed
            }

            // The type is matched without regard to case, so "Word" and "PHRASE" are both
            // accepted.
            val type = when (parts[0].lowercase()) {
                "word" -> LearningItemType.WORD
                "phrase" -> LearningItemType.PHRASE
                else -> {
                    issues += ImportIssue(lineNumber, "Unknown type '${parts[0]}'", originalLine)
                    return@forEachIndexed
                }
            }

            val front = parts[1]
            val back = parts[2]
            if (front.isBlank() || back.isBlank()) {
                issues += ImportIssue(lineNumber, "front and back are required", originalLine)
                return@forEachIndexed
            }

            val item = LearningItem(
                id = stableItemId(type, front, back),
                type = type,
                front = front,
                back = back,
                example = parts.getOrNull(3)?.takeIf { it.isNotBlank() },
                tags = parts.getOrNull(4)
                    ?.split(';', ',')
                    ?.map { it.trim() }
                    ?.filter { it.isNotBlank() }
                    ?.toSet()
                    .orEmpty()
            )
            // Duplicates are found by type plus lowercased front and back. For example,
            // "word|Hola|Hello" after "word|hola|hello" is skipped, and the first spelling is the
            // one kept.
            val dedupeKey = "${item.type}|${item.front.lowercase()}|${item.back.lowercase()}"
            if (!seen.add(dedupeKey)) {
                issues += ImportIssue(lineNumber, "Duplicate item skipped", originalLine)
                return@forEachIndexed
            }
            items += item
        }
        return ImportReport(items, issues, declaredLanguage)
    }
}
