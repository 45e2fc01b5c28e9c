/*
 * Builds the text prompt that asks for a vocabulary set as JSON. setGeneratorPrompt normalises the
 * topic and clamps the count from SetGeneratorParams, and turns the language tags into English
 * names through englishLanguageName. It then substitutes everything into a brace-placeholder
 * template, which defaults to the V1 constant.
 */
package xyz.velmelix.memo.feature.adding.domain

const val SET_GENERATOR_PROMPT_VERSION = 1

/** The generation template; placeholders in braces are filled by [setGeneratorPrompt]. */
const val SET_GENERATOR_PROMPT_V1 =
    "You generate a vocabulary set for the Aprenzo app.\n\n" +
        "Parameters:\n" +
        "- Studied language (front): {studied}, {studiedTag}\n" +
        "- Translation language (back): {translation}\n" +
        "- Topic: {topic}\n" +
        "- Level: {level}\n" +
        "- Number of items: {count}\n\n" +
        "Output: ONLY valid JSON, no comments or text around it, in this shape:\n" +
        "{\"language\":\"{studiedTag}\",\"items\":[{\"type\":\"WORD|PHRASE\",\"front\":\"...\",\"back\":\"...\",\"example\":\"...\",\"tags\":[\"...\"]}]}\n\n" +
        "Rules:\n" +
        "1. type: WORD for single words or fixed compounds, PHRASE for sentences/expressions (2\u20138 words).\n" +
        "2. front: studied language, dictionary form, correct diacritics. No notes in parentheses \u2014 front is exactly what the learner types.\n" +
        "3. back: translation; synonyms separated by \", \", different meanings by \"; \". Max 3 variants, only true equivalents, no notes in parentheses.\n" +
        "4. example: one natural sentence (\u2264 10 words) in the studied language containing the front; \"\" for phrases.\n" +
        "5. tags: topic + level, lowercase.\n" +
        "6. Order items from most frequent/useful to least. ~65% WORD, ~35% PHRASE.\n" +
        "7. Every key word used in a PHRASE must also appear earlier as a WORD item.\n" +
        "8. No duplicates; no two items may share a translation variant in back.\n" +
        "9. Never use the character \"|\" anywhere.\n" +
        "10. Multi-part answers where every part must be typed (verb forms etc.): type PHRASE, parts separated by \", \" in front, e.g. \"be, was/were, been\". Never use \",\" \";\" or \"/\" in the front of a WORD.\n" +
        "Before answering, check every rule and fix violations."

/** English language names usable inside the prompt, by BCP-47 tag. */
fun englishLanguageName(tag: String): String {
    // Only the subtag before the first hyphen picks the name, case-insensitively, so "DE-at" maps
    // to German; unknown languages fall back to the tag itself, so "pt-BR" yields "pt-BR".
    val primary = tag.substringBefore('-').lowercase()
    // English is the one language split by region: any tag ending in GB, such as "en-gb", gives
    // the UK name, and every other English tag, including bare "en", gives the US name.
    return when (primary) {
        "en" -> if (tag.endsWith("GB", ignoreCase = true)) "English (UK)" else "English (US)"
        "fr" -> "French"
        "es" -> "Spanish"
        "de" -> "German"
        "it" -> "Italian"
        "el" -> "Greek"
        "uk" -> "Ukrainian"
        "pl" -> "Polish"
        "cs" -> "Czech"
        "sk" -> "Slovak"
        else -> tag
    }
}

/** Fills the generation template with one set's parameters. */
fun setGeneratorPrompt(
    params: SetGeneratorParams,
    template: String = SET_GENERATOR_PROMPT_V1,
): String {
    // Whitespace runs collapse to single spaces before the cut to 100 characters, so "  food   and
    // drink " becomes "food and drink"; a blank topic is replaced by a default.
    val topic = params.topic.trim().replace(Regex("\\s+"), " ").take(SetGeneratorParams.MAX_TOPIC_LENGTH)
        .ifEmpty { "everyday vocabulary" }
    // Out-of-range counts are clamped rather than rejected: 5 becomes 20 and 400 becomes 150.
    val count = params.count.coerceIn(SetGeneratorParams.MIN_COUNT, SetGeneratorParams.MAX_COUNT)
    // Each replace hits every occurrence, so {studiedTag} is filled both in the parameter list and
    // in the JSON shape; the level goes in as its enum constant name.
    return template
        .replace("{studiedTag}", params.studiedTag)
        .replace("{studied}", englishLanguageName(params.studiedTag))
        .replace("{translation}", englishLanguageName(params.translationTag))
        .replace("{topic}", topic)
        .replace("{level}", params.level.name)
        .replace("{count}", count.toString())
}
