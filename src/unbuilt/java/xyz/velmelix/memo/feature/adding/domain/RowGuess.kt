package xyz.velmelix.memo.feature.adding.domain

/**
 * A language guess for one pasted cell: a language, "ASCII", or Unknown.
 */
private sealed interface RowGuess {

    /** The cell is in the language [tag]. */
    data class Language(val tag: String) : RowGuess

    /** The cell is ASCII text with no language of its own. */
    data object Ascii : RowGuess

    /** No language could be guessed for the cell. */
    data object Unknown : RowGuess
}
