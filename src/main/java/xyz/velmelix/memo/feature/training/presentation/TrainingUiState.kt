/*
 * Holds one immutable snapshot of a training session for the screen to render, pairing stored
 * fields with getters that recompute from them on every access, so any copy stays consistent.
 * Arrange-Tiles answers are kept as tile ids and resolved to text through the current card's
 * tiles. Whether an answer can be submitted depends on the active input style.
 */
package xyz.velmelix.memo.feature.training.presentation

import xyz.velmelix.memo.core.ui.text.UiText
import xyz.velmelix.memo.feature.LetterCheckResult
import xyz.velmelix.memo.feature.tiles.domain.TileCheck
import xyz.velmelix.memo.training.learning.AnswerInput
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * Snapshot of the training session that the UI renders.
 *
 * It is a value object, not behaviour.
 *
 * ## Progress
 * - **[position] / [total] / [progress]** are derived from [answered] and [remaining]; the
 *   position stays on the answered card while [feedback] is shown.
 * - **[correct] / [wrong] / [slips]** are the session tally.
 * - **[answeredItems]**, [missed] and [elapsedMillis] accumulate across the run; [firstTry] is
 *   the number of answered items that were never missed.
 */
data class TrainingUiState(
    // The current question.
    val card: TrainingCardUi? = null,
    // The typed answer so far.
    val answer: String = "",
    // Letter-comparison result.
    val check: LetterCheckResult? = null,
    val wrongLetters: Int = 0,
    val hintsUsed: Int = 0,
    // Has the current card's audio been played?
    val listened: Boolean = false,
    val hintPenalty: Double = 0.0,
    val feedback: CardFeedback? = null,
    // --- session progress -------------------------------------------------------------------
    // Cards answered.
    val answered: Int = 0,
    // Cards still waiting.
    val remaining: Int = 0,
    val correct: Int = 0,
    val wrong: Int = 0,
    val slips: Int = 0,
    val mastered: Int = 0,
    val points: Double = 0.0,
    val finished: Boolean = false,
    val message: UiText? = null,
    val canUndo: Boolean = false,
    val picked: Int? = null,
    // --- the active mode's input style -----------------------------------------------------
    val input: AnswerInput = AnswerInput.KEYBOARD,
    // Arrange-Tiles: ids of the chosen tiles of card.tiles, in order — not their text.
    val chosen: List<Int> = emptyList(),
    val tileCheck: TileCheck? = null,
    val translationShown: Boolean = false,
    val dictationAvailable: Boolean = false,
    val training: TrainingMode = TrainingMode.WRITE_TRANSLATION,
    val sessionSpeech: List<String> = emptyList(),
    val answeredItems: Int = 0,
    val missed: List<String> = emptyList(),
    val elapsedMillis: Long = 0L,
    val returnEnd: ReturnSessionEnd? = null,
) {
    /**
     * Subtracts one for every entry in missed; for example, 10 answered items with 3 missed
     * entries gives 7.
     */
    val firstTry: Int
        get() = answeredItems - missed.size

    // Texts of the chosen tiles; ids without a matching tile are skipped.
    val chosenWords: List<String>
        get() = card?.let { current ->
            chosen.mapNotNull { id -> current.tiles.firstOrNull { it.id == id }?.text }
        } ?: emptyList()

    /**
     * Cards with isPick set never enable submission, whatever has been typed or chosen.
     */
    val canSubmit: Boolean
        get() = card != null && !card.isPick && !isAnswerEmpty

    /**
     * In TILES mode only the chosen ids count and any typed text is ignored; otherwise a
     * whitespace-only answer such as "  " counts as empty.
     */
    val isAnswerEmpty: Boolean
        get() = if (input == AnswerInput.TILES) chosen.isEmpty() else answer.isBlank()

    /**
     * Practice is decided purely by membership of the current mode in
     * TrainingSessionModel.PRACTICE_TRAININGS.
     */
    val isPracticeSession: Boolean
        get() = training in TrainingSessionModel.PRACTICE_TRAININGS

    /**
     * With 3 answered and no feedback this is 4, the card being worked on; once feedback is
     * showing, it equals answered.
     */
    val position: Int
        get() = if (feedback != null) answered else answered + 1

    /**
     * With 3 answered and 7 remaining, total is 10.
     */
    val total: Int
        get() = answered + remaining

    /**
     * An empty session has total 0 and yields 0 rather than dividing by zero; 3 of 10 answered
     * gives 0.3.
     */
    val progress: Float
        get() = if (total == 0) 0f else answered.toFloat() / total
}
