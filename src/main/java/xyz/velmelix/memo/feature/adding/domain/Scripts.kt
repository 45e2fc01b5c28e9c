/*
 * Infers Latin or Cyrillic from letter counts: scriptOf tallies one text, columnScript takes a
 * majority over a column's cells, and scriptOfLanguage maps a language tag onto the same two
 * values.
 */
package xyz.velmelix.memo.feature.adding.domain

/** The script `text`'s letters are mostly in, or null if it has no letters at all. */
fun scriptOf(text: String): Script? {
    var latin = 0
    var cyrillic = 0
    for (c in text) when {
        isCyrillic(c) -> cyrillic++
        isLatinLetter(c) -> latin++
    }
    if (latin == 0 && cyrillic == 0) return null
    // Equal counts go to Latin, so one Latin and one Cyrillic letter gives LATIN; digits and
    // punctuation count toward neither script.
    return if (cyrillic > latin) Script.CYRILLIC else Script.LATIN
}

/** The one script a whole column is in, or null if no cell has letters or the most frequent
 *  scripts tie. */
fun columnScript(cells: List<String>): Script? {
    // A tie (say a Latin-and-Cyrillic split straight down the middle) has no single deciding
    // script, so it collapses to "no constraint" rather than coin-flipping one side.
    val counts = cells.mapNotNull { scriptOf(it) }.groupingBy { it }.eachCount()
    val top = counts.maxByOrNull { it.value } ?: return null
    // Counts of LATIN=2 and CYRILLIC=2 put two entries at the top value and give null, while
    // LATIN=3 and CYRILLIC=1 give LATIN.
    return top.key.takeIf { counts.values.count { c -> c == top.value } == 1 }
}

/** The script family a BCP-47 language tag writes in. Cyrillic for a short list of languages;
 *  anything else reads as Latin. */
fun scriptOfLanguage(tag: String): Script = when (tag.substringBefore('-').lowercase()) {
    "ru", "uk", "be", "bg", "sr", "mk", "kk" -> Script.CYRILLIC
    else -> Script.LATIN
}

fun isCyrillic(c: Char): Boolean = c in '\u0400'..'\u052F'

// Latin letters: a-z, A-Z and U+00C0..U+024F, excluding the signs × and ÷.
fun isLatinLetter(c: Char): Boolean =
    c in 'a'..'z' || c in 'A'..'Z' || c in 'À'..'\u024F' && c != '×' && c != '÷'
