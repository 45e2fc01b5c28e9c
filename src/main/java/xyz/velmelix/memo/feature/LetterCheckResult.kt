package xyz.velmelix.memo.feature

/**
 * Per-position comparison of what the user typed against the expected text.
 */
data class LetterCheckResult(
    /** Number of letters typed wrong. */
    val wrongLetters: Int,
    /** Positions of the letters typed wrong. */
    val wrongPositions: Set<Int>,
    /** True iff the typed text equals the expected text exactly. */
    val isExactMatch: Boolean,
    /** Typed text decorated to mark the wrong letters. */
    val decoratedAnswer: String,
    /** The expected answer; empty when none was given. */
    val expected: String = "",
)
