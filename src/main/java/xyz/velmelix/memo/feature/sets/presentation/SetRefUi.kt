package xyz.velmelix.memo.feature.sets.presentation

/** Ссылка на сет; [title] может быть null. */
data class SetRefUi(
    val id: String,
    val title: String?,
)
