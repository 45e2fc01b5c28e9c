package xyz.velmelix.memo.feature.adding.domain

/** A problem with the pasted text beyond a single row's [RowIssue]. */
sealed interface ParseIssue {
    /** A line the file parsers left out, with their reason. */
    data class Rejected(val line: Int?, val message: String) : ParseIssue

    /** The text has [count] lines, more than are read at once. */
    data class TooManyLines(val count: Int) : ParseIssue
}
