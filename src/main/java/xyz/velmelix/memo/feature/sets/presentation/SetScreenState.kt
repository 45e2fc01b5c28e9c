package xyz.velmelix.memo.feature.sets.presentation

/** Состояние экрана колоды. */
data class SetScreenState(
    val setId: String? = null,
    val filter: ItemFilter = ItemFilter.ALL,
    val query: String = "",
    val selectedItemId: String? = null,
    val dialog: SetDialog? = null,
    val message: SetMessage? = null,
)
