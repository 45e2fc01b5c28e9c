package xyz.velmelix.memo.feature.adding.domain

/**
 * What [parseItemLines] read from a text: its format, the rows, the delimiter of a plain list,
 * the language the text declares, whether the columns were swapped (and whether that swap was
 * detected rather than asked for), and the problems with the text as a whole.
 */
data class ParseResult(
    val format: ParseFormat,
    val rows: List<ParsedRow>,
    val delimiter: Delimiter?,
    val declaredLanguage: String?,
    val swapped: Boolean,
    val autoSwapSuggested: Boolean,
    val issues: List<ParseIssue>,
)
