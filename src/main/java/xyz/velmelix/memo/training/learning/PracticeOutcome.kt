/*
 * Pairs an item's prior progress with its review log, and reads points from the log's scoreDelta.
 */
package xyz.velmelix.memo.training.learning

data class PracticeOutcome(
    val previous: ItemProgress,
    val log: ReviewLogEntry,
) {
    val points: Double get() = log.scoreDelta
}
