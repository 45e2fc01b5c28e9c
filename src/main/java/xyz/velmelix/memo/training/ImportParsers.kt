/*
 * Holds the case-insensitive pattern for "# language: tag" header lines.
 */
package xyz.velmelix.memo.training

import kotlin.text.Regex
import kotlin.text.RegexOption

@JvmField
internal val LanguageHeader = Regex("""^#\s*language\s*[:=]\s*(\S+)\s*$""", RegexOption.IGNORE_CASE)
