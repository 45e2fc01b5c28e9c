package xyz.velmelix.memo.feature.training

/** Callbacks and typed word of the letter-tile input. */
class TileActions(
    val onToggleInput: () -> Unit = {},
    val onChoose: (Int) -> Unit = {},
    val onRemove: (Int) -> Unit = {},
    val onMove: (Int, Int) -> Unit = { _, _ -> },
    val onShowTranslation: () -> Unit = {},
    val typedWord: String = "",
)
