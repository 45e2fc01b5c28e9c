/*
 * Turns a learning item's front into the text spoken aloud, and reduces loose language tags to a
 * language or language-region form. speechText strips bracketed hints, keeps the first alternative
 * and collapses whitespace. voiceIndex uses normalizeLanguageTag to build its keys.
 */
package xyz.velmelix.memo.core.speech

import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType

/**
 * The read-aloud text for [item] — its front, stripped to the part to speak. See the
 * `(front: String, type)` overload for what that strips out.
 */
fun speechText(item: LearningItem): String = speechText(item.front, item.type)

/**
 * The read-aloud text for a learning item's [front].
 *
 * Helper text is stripped so a learner hears only the word/expression in the target
 * language: anything in parentheses or square brackets is removed — e.g. style tags
 * like `(noun)` or `(pl)`, and hints like `[willfully]`. For a [LearningItemType.WORD]
 * only the first `;`-, `,`- or `/`-separated translation is spoken; a repeated form like
 * `(n)pivnice, (f)pivnice` reads as one word "pivnice". For other types only `;`
 * separates alternatives; commas and slashes stay inside the spoken text.
 *
 * Returns an empty string when nothing is left to speak.
 */
fun speechText(front: String, type: LearningItemType): String {
    // Brackets become a space rather than nothing, so "a(x)b" yields "a b". Brackets do not nest.
    val stripped = front.replace(Regex("\\([^)]*\\)|\\[[^]]*]"), " ")
    val separators = if (type == LearningItemType.WORD) charArrayOf(';', ',', '/') else charArrayOf(';')
    // Empty pieces are skipped, so "(n), pivnice" still gives "pivnice".
    val first = stripped.split(*separators)
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        .orEmpty()
    return first.replace(Regex("\\s+"), " ").trim()
}

/**
 * Reduces a tag (`en-US`, `pt_BR`, `zh`, …) to the BCP-47 shape the engines expect
 * (`en-US`, `pt-BR`, `zh`), or null if it isn't recognisable.
 */
fun normalizeLanguageTag(tag: String?): String? {
    if (tag == null) return null
    val parts = tag.trim().replace('_', '-').split('-').filter { it.isNotBlank() }
    val lang = parts.firstOrNull()?.lowercase() ?: return null
    // Only two or three ASCII letters count, so "eng" passes while "e1" and "english" give null.
    if (lang.length !in 2..3 || !lang.all { it in 'a'..'z' }) return null
    // A second part that isn't two letters, such as "Hant" or "419", is dropped rather than
    // rejected, so "zh-Hant-TW" gives "zh".
    val region = parts.getOrNull(1)?.takeIf { it.length == 2 && it.all(Char::isLetter) }?.uppercase()
    return if (region != null) "$lang-$region" else lang
}
