/*
 * Guesses a language tag for pasted card fronts by classifying each non-blank row with guessRow
 * and tallying the votes in guessLanguage. Votes for distinctive letters are tried first, and the
 * ASCII fallback to English applies only when no row has any. guessRow is a pure per-row check
 * whose tests run in a fixed order, so reordering them changes which language wins when letters
 * are shared.
 */
package xyz.velmelix.memo.feature.adding.domain

/**
 * Guesses the language of pasted words from their letters.
 *
 * At least [LANGUAGE_GUESS_MIN_SHARE] of the rows must vote for one language, and no other language
 * may have the same number of votes. Without any distinctive letters, enough plain ASCII rows give
 * English.
 *
 * @param texts front texts of future cards; they are trimmed and blank ones are skipped
 * @return language tag, or null if there is nothing to go on or the guess is ambiguous
 */
fun guessLanguage(texts: List<String>): String? {
  val rows = texts.map { it.trim() }.filter { it.isNotEmpty() }
  if (rows.isEmpty()) return null

  // The threshold is fractional: with 10 rows, 3 votes are needed; with 4 rows, 1.2 means 2 votes.
  val needed = rows.size * LANGUAGE_GUESS_MIN_SHARE
  val votes = rows.map(::guessRow)

  // A language wins with enough votes and without a tie.
  val distinctive = votes
      .filterIsInstance<RowGuess.Language>()
      .groupingBy { it.tag }
      .eachCount()
  val best = distinctive.maxByOrNull { it.value }
  // A tie at the top, such as 3 de-DE and 3 fr-FR votes, falls through. Because distinctive is
  // then non-empty, English is not tried either, and the result is null.
  if (best != null && best.value >= needed && distinctive.values.count { it == best.value } == 1) {
    return best.key
  }

  // No distinctive letters at all, enough plain ASCII rows and few unknown ones — en-US.
  val ascii = votes.count { it == RowGuess.Ascii }
  // Unknown rows are capped at 10% of rows: with 20 rows, at most 2 are allowed.
  val unknown = votes.count { it == RowGuess.Unknown }
  if (
    distinctive.isEmpty() &&
    ascii >= needed &&
    unknown <= rows.size * ENGLISH_MAX_UNKNOWN_SHARE
  ) {
    return ENGLISH
  }

  return null
}

/**
 * Language of a single row.
 *
 * Letters unique to one language are checked before the shared Slavic set, so that German ä and
 * Slovak ä can be told apart.
 *
 * @return vote for a language, Ascii for plain ASCII text with Latin letters, Unknown otherwise
 */
private fun guessRow(text: String): RowGuess {
  /** Whether the string contains any of [chars]. */
  infix fun String.has(chars: String): Boolean = any { it in chars }

  // Lowercasing first lets the lowercase letter sets below also match capitals.
  val t = text.lowercase()

  // Greek and Greek Extended blocks.
  if (t.any { it in '\u0370'..'\u03FF' || it in '\u1F00'..'\u1FFF' }) return RowGuess.Language("el-GR")
  // Cyrillic: only Ukrainian is recognized, by its own letters; anything else gives no vote.
  if (t.any { isCyrillic(it) }) {
    return if (t has "\u0456\u0457\u0454\u0491") RowGuess.Language("uk-UA") else RowGuess.Unknown
  }
  if (t has "ľĺŕ") return RowGuess.Language("sk-SK")
  if (t has "řůě") return RowGuess.Language("cs-CZ")
  if (t has "łąęśźżń") return RowGuess.Language("pl-PL")
  // ä together with any Slavic diacritic counts as Slovak, as in "päť", and so does ô together with
  // another Slavic diacritic, as in "kôň". The Slovak-only test above has already caught ľĺŕ.
  if ('ä' in t && t has SLAVIC) return RowGuess.Language("sk-SK")
  if ('ô' in t && t.any { it != 'ô' && it in SLAVIC }) return RowGuess.Language("sk-SK")
  // German requires the absence of Slavic diacritics, so "über" gives de-DE, while ü alongside č
  // gives no vote here and falls through to the later checks.
  if (t has "ßäöü" && !(t has SLAVIC)) return RowGuess.Language("de-DE")
  if (t has "ñ¿¡") return RowGuess.Language("es-ES")
  if (t has "çœèê") return RowGuess.Language("fr-FR")
  if (t has "ìò") return RowGuess.Language("it-IT")
  // Plain ASCII with at least one Latin letter.
  return if (t.all { it.code < 128 } && t.any { it in 'a'..'z' }) RowGuess.Ascii else RowGuess.Unknown
}

/**
 * What a single row votes for in [guessLanguage].
 */
private sealed interface RowGuess {
  /** Row with letters typical for the language with [tag]. */
  data class Language(val tag: String) : RowGuess

  /**
   * Plain ASCII text; counts toward English when no row has distinctive letters.
   */
  data object Ascii : RowGuess

  /**
   * Nothing to say about the row: no Latin letters, Cyrillic without Ukrainian letters, or
   * unrecognized non-ASCII characters.
   */
  data object Unknown : RowGuess
}

/**
 * Diacritics of Slovak, Czech and Polish.
 */
private const val SLAVIC = "čšžťďňýľĺŕôřůěłąęśźżń"

/** Minimum share of rows that must vote for the guessed language. */
const val LANGUAGE_GUESS_MIN_SHARE = 0.3

/** Maximum share of unknown rows still allowed for the English guess. */
private const val ENGLISH_MAX_UNKNOWN_SHARE = 0.1

/** Tag returned for plain ASCII text. */
private const val ENGLISH = "en-US"
