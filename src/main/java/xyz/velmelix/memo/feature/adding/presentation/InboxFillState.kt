/*
 * Holds the immutable state for translating inbox entries one at a time. The index cursor walks
 * entries, and current, finished and canSave all derive from it, so moving index past the end
 * finishes the pass. position counts from one and adds done, so done 3 with index 0 shows 4
 * against total.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.training.LearningItemType

/**
 * Состояние пошагового заполнения инбокса: пользователь поочерёдно даёт перевод каждой заготовке.
 */
@Immutable
data class InboxFillState(
    val setId: String = "",
    /** Заготовки, которым нужен перевод. */
    val entries: List<InboxEntry> = emptyList(),
    /** Курсор по [entries]. */
    val index: Int = 0,
    val translation: String = "",
    val type: LearningItemType = LearningItemType.WORD,
    /** Сколько заготовок уже заполнено до текущего прохода (для прогресса). */
    val done: Int = 0,
    val total: Int = 0,
    /** Последняя удалённая заготовка вместе с её позицией. */
    val lastDeleted: IndexedValue<InboxEntry>? = null,
) {
    /** Текущая заготовка, которой даём перевод; `null`, когда список пройден. */
    val current: InboxEntry? get() = entries.getOrNull(index)
    /**
     * True whenever index lies outside entries, including an empty list or a negative index,
     * because getOrNull returns null there.
     */
    val finished: Boolean get() = current == null

    /** Продолжить можно только с непустым переводом. */
    val canSave: Boolean get() = current != null && translation.isNotBlank()

    /** Номер текущей заготовки с учётом уже заполненных. */
    val position: Int get() = done + index + 1
}
