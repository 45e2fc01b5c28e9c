package xyz.velmelix.memo.training.learning

// Tile-mode settings: the per-mode input method and the distractor / strictness tuning.
data class TileSettings(
    val inputModes: Map<TrainingMode, InputMode> = emptyMap(),
    val distractorCount: Int = 3,
    val weight: Double = 0.8,
    val hintPenalty: Double = 2.0,
)
