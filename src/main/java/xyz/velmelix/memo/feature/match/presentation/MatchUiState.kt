/*
 * Immutable snapshot of the match-training screen: two tile columns, the current board's index and
 * counters, session-wide totals, score and elapsed time, unmatched terms, and flags driving
 * wrong/correct feedback and completion. Every field has a default, so an empty instance is valid
 * before the session starts.
 */
package xyz.velmelix.memo.feature.match.presentation

/** Производный слайс стейта тренировки «Сопоставление» — всё, что рисуем на экране. */
data class MatchUiState(
    val left: List<MatchTileUi> = emptyList(),
    val right: List<MatchTileUi> = emptyList(),
    val board: Int = 0,
    val boards: Int = 0,
    val boardMatched: Int = 0,
    val boardPairs: Int = 0,
    val boardMistakes: Int = 0,
    /** Сквозные счётчики сессии. */
    val matched: Int = 0,
    val total: Int = 0,
    val firstTry: Int = 0,
    val withMistake: Int = 0,
    val points: Double = 0.0,
    val elapsedMillis: Long = 0,
    /** Термины, которые за сессию так ни разу не угадали. */
    val missed: List<String> = emptyList(),
    /** Идентификатор текущей обратной связи по ошибке. */
    val feedbackId: Long = 0,
    /** Идёт red-flash + shake после неверной пары. */
    val showingWrong: Boolean = false,
    /** Активна короткая зелёная вспышка под отдельные правильные совпадения. */
    val showingCorrect: Boolean = false,
    /** Доска собрана. */
    val boardComplete: Boolean = false,
    val finished: Boolean = false,
) {
    /**
     * Session-wide share in 0..1. Zero total yields 0 instead of NaN from 0f/0. For example, 3
     * matched of 12 gives 0.25.
     */
    val progress: Float get() = if (total == 0) 0f else matched.toFloat() / total
}
