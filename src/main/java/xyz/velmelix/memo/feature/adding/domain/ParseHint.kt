package xyz.velmelix.memo.feature.adding.domain

/**
 * Explicit parse overrides. A null field leaves that value to auto-detection.
 */
data class ParseHint(
    val setLanguage: String? = null,
    val delimiter: Delimiter? = null,
    val swapColumns: Boolean? = null,
)
