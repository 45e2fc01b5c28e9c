/*
 * Lists the column separators a pasted row may use, each with its literal token; spaced forms such
 * as ' = ' are entries apart from the bare '='.
 */
package xyz.velmelix.memo.feature.adding.domain

/** Separators between the columns of a pasted row; [multiColumn] marks those that can split a
 *  row into more than two columns. */
enum class Delimiter(val token: String, val multiColumn: Boolean) {
    TAB("\t", true),
    EM_DASH(" — ", false),
    EN_DASH(" – ", false),
    HYPHEN(" - ", false),
    EQUALS_SPACED(" = ", false),
    COLON_SPACED(" : ", false),
    PIPE_SPACED(" | ", true),
    EQUALS("=", false),
    PIPE("|", true),
    SEMICOLON(";", false),
}
