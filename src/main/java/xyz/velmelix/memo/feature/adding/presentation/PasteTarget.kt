package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable

/** Where a paste-list goes: an existing set (by id) or a brand-new set (by name). */
@Immutable
sealed interface PasteTarget {
    /** Add to the existing set identified by [setId]. */
    data class Existing(val setId: String) : PasteTarget

    /** Create a new set with this [name] and import into it. */
    data class NewSet(val name: String) : PasteTarget
}
