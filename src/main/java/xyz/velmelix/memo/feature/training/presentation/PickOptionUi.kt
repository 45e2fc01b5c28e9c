package xyz.velmelix.memo.feature.training.presentation

/**
 * @param speech what a tap plays — empty by default.
 */
data class PickOptionUi(val itemId: String, val text: String, val correct: Boolean, val speech: String = "")
