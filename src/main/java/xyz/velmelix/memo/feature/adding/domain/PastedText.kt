/*
 * Cleans pasted text before parsing: byte-order marks and zero-width characters go, line breaks
 * become \n, no-break spaces become spaces, and an answer wrapped in a ``` code fence is unwrapped.
 */
package xyz.velmelix.memo.feature.adding.domain

private val Invisible = Regex("[\\uFEFF\\u200B\\u200C\\u200D\\u2060]")
private val Fenced = Regex("^```[^\\n]*\\n(.*?)\\n?```$", RegexOption.DOT_MATCHES_ALL)

fun normalizePastedText(text: String): String {
    val clean = text.replace(Invisible, "")
        .replace("\r\n", "\n").replace('\r', '\n')
        .replace('\u00A0', ' ').replace('\u202F', ' ')
    return Fenced.find(clean.trim())?.groupValues?.get(1) ?: clean
}
