/*
 * Models the three outcomes of parsing quick input as a sealed, immutable hierarchy, so a `when`
 * over it must handle adding, hinting and doing nothing.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.feature.adding.domain.AddChanges
import xyz.velmelix.memo.feature.adding.domain.ParsedRow

/**
 * Результат разбора быстрого ввода: добавить (с планом записи), показать подсказку
 * либо ничего не делать.
 */
@Immutable
sealed interface QuickAddPlan {
    /**
     * toInbox is true as soon as changes.inbox holds a single entry, even if the plan also writes
     * elsewhere.
     */
    data class Add(val changes: AddChanges, val row: ParsedRow) : QuickAddPlan {
        /** План содержит записи во входящие. */
        val toInbox: Boolean get() = changes.inbox.isNotEmpty()
    }
    data class Hint(val hint: QuickAddHint) : QuickAddPlan
    data object Nothing : QuickAddPlan
}
