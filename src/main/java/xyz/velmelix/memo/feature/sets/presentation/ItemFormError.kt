package xyz.velmelix.memo.feature.sets.presentation

/** Inline field error of the add/edit form. */
enum class ItemFormError { EMPTY_FRONT, EMPTY_BACK, DUPLICATE }
