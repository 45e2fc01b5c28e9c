package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable

/**
 * UI-состояние быстрого ввода: колода [setId], набираемый [text], подсказка [hint]
 * и лента [recent] последних добавленных карточек.
 */
@Immutable
data class QuickAddState(
    val setId: String = "",
    val text: String = "",
    val hint: QuickAddHint? = null,
    /** Последние добавленные карточки. */
    val recent: List<QuickAddChip> = emptyList(),
)
