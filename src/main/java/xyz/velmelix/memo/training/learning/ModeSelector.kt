/*
 * Chooses a mode from the modes that are both enabled and available. It builds a preferred ladder
 * from the item's state and score, then rotates through the ladder's usable entries by review
 * count. A fixed fallback order applies when none of them is usable.
 */
package xyz.velmelix.memo.training.learning

/**
 * Picks the trainer for the next ask of one item.
 *
 * The mode ladder climbs with [ItemProgress.score]; items in review always get the recall
 * modes. Modes the user starts by hand — flashcards, match pairs — are never auto-selected.
 * The preferred modes rotate by [ItemProgress.reviewCount].
 */
class ModeSelector(
    /** Score from which an item is ready for free recall. */
    private val recallFromScore: Double = 35.0,
    /** Score from which an item is ready to be built word by word. */
    private val constructFromScore: Double = 15.0,
) {
    fun select(
        progress: ItemProgress,
        settings: LearningSettings,
        available: Set<TrainingMode>,
    ): TrainingMode {
        // A mode must be both enabled in settings and offered by the caller.
        val usable = settings.enabledModes intersect available
        if (usable.isEmpty()) return TrainingMode.WRITE_TRANSLATION

        val current = progress.state
        val ladder = when {
            // REVIEW outranks score, so a review item with score 0 still gets the recall pair.
            current == LearningState.REVIEW || progress.score >= recallFromScore ->
                listOf(TrainingMode.WRITE_TRANSLATION, TrainingMode.DICTATION)
            progress.score >= constructFromScore ->
                listOf(TrainingMode.BUILD_SENTENCE, TrainingMode.FILL_GAP)
            else ->
                listOf(TrainingMode.PICK_ANSWER)
        }
        val fromLadder = ladder.filter { it in usable && it !in STARTED_BY_HAND }
        if (fromLadder.isNotEmpty()) {
            // Example: with score 20, both gap modes usable and reviewCount 3, the index is 3 % 2
            // = 1, so FILL_GAP.
            return fromLadder[progress.reviewCount % fromLadder.size]
        }
        // If only hand-started modes are usable, no LADDER entry matches and WRITE_TRANSLATION is
        // returned.
        return LADDER.firstOrNull { it in usable } ?: TrainingMode.WRITE_TRANSLATION
    }

    private companion object {
        // Fallback order when none of the preferred modes is usable.
        val LADDER = listOf(
            TrainingMode.WRITE_TRANSLATION,
            TrainingMode.DICTATION,
            TrainingMode.FILL_GAP,
            TrainingMode.BUILD_SENTENCE,
            TrainingMode.PICK_ANSWER,
        )

        val STARTED_BY_HAND = setOf(TrainingMode.FLASHCARDS, TrainingMode.MATCH_PAIRS)
    }
}
