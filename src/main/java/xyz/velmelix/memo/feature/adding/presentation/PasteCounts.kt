package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable

/** Сколько слов какой вердикт получил. */
@Immutable
data class PasteCounts(
    val new: Int = 0,
    val merged: Int = 0,
    val moved: Int = 0,
    /** Ушло в инбокс без перевода. */
    val inbox: Int = 0,
    val skipped: Int = 0,
) {
    /** Слов, которые дадут записи с переводом — новое + усиление существующего + перенос из другого набора. */
    val learnable: Int get() = new + merged + moved

    /** Итого слов, которые попадут в набор: с переводом + ушедших в инбокс. */
    val toAdd: Int get() = learnable + inbox
}
