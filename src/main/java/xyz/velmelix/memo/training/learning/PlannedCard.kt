/*
 * A plan entry pairing one item id with a training mode and a card kind.
 */
package xyz.velmelix.memo.training.learning

data class PlannedCard(
    val itemId: String,
    val mode: TrainingMode,
    val kind: CardKind,
)
