/*
 * Registers Compose tooling previews of the training screen in four states (question, correct
 * answer, wrong answer and summary). Each state is shown once in the default mode and once in
 * night mode. Every preview only forwards a prepared state object to TrainingPreviewContent.
 */
package xyz.velmelix.memo.feature.pick.ui

import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.feature.training.TrainingPreviewContent
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.feature.training.presentation.CardFeedback
import xyz.velmelix.memo.feature.training.presentation.PickOptionUi
import xyz.velmelix.memo.feature.training.presentation.TrainingCardUi
import xyz.velmelix.memo.feature.training.presentation.TrainingUiState
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.CardKind
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * Default-mode previews set no uiMode and pass false as the second argument.
 */
@Preview(showBackground = true, name = "Вопрос")
@Composable
private fun questionPreview() = TrainingPreviewContent(questionState, false)

@Preview(showBackground = true, name = "Верный ответ")
@Composable
private fun correctPreview() = TrainingPreviewContent(correctState, false)

@Preview(showBackground = true, name = "Неверный ответ")
@Composable
private fun wrongPreview() = TrainingPreviewContent(wrongState, false)

@Preview(showBackground = true, name = "Итог")
@Composable
private fun summaryPreview() = TrainingPreviewContent(summaryState, false)

/**
 * Night previews set UI_MODE_NIGHT_YES and pass true, so the flag matches the preview
 * configuration; keep the two in step when editing.
 */
@Preview(showBackground = true, name = "Вопрос · темная", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun questionPreviewAlt() = TrainingPreviewContent(questionState, true)

@Preview(showBackground = true, name = "Верный ответ · темная", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun correctPreviewAlt() = TrainingPreviewContent(correctState, true)

@Preview(showBackground = true, name = "Неверный ответ · темная", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun wrongPreviewAlt() = TrainingPreviewContent(wrongState, true)

/**
 * Reuses summaryState, the same object as the default-mode summary preview, so both modes render
 * identical data.
 */
@Preview(showBackground = true, name = "Итог · темная", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun summaryPreviewAlt() = TrainingPreviewContent(summaryState, true)

/*
 * Renders the Pick Answer screen in fixed sample states at desktop and phone sizes for design-time
 * inspection. One sample card feeds the question state. The correct and wrong states are copies of
 * it that differ only in feedback, counters, coins and the selected option. The summary state is
 * built separately with no card. Each preview wraps PickAnswerScreen in MemoPreview, which carries
 * the theme flag.
 */
/**
 * Pick Answer training previews.
 *
 * Catalog: question · correct feedback · wrong feedback · summary, on
 * desktop and phone, with the phone wrong state in dark theme.
 *
 * - `pickCard` — sample [TrainingCardUi] for "reliable", [CardKind.LEARN],
 *   with four answer options.
 * - `questionState` — fresh question.
 * - `correctState` — the correct option (index 1) picked, `+5`.
 * - `wrongState` — a wrong option (index 2) picked, `-5`.
 * - `summaryState` — finished session summary (17 of 20 correct).
 */

// -- Sample-card states ----------------------------------------------------

private val pickCard = TrainingCardUi(
    id = "reliable",
    type = LearningItemType.WORD,
    slug = "reliable",
    term = "надійний",
    exampleSentence = "She is a very reliable friend.",
    kind = CardKind.LEARN,
    mode = TrainingMode.PICK_ANSWER,
    acceptedAnswers = listOf("надійний"),
    options = listOf(
        PickOptionUi("relaxed", "розслаблений", false),
        PickOptionUi("reliable", "надійний", true),
        PickOptionUi("responsible", "відповідальний", false),
        PickOptionUi("rare", "рідкісний", false),
    ),
)

/** Fresh question, no feedback yet. */
private val questionState = TrainingUiState(
    card = pickCard,
    answeredCount = 5,
    remainingCount = 5,
    coins = 25.0,
)

/** Correct option picked: one card fewer remaining, `+5`. */
private val correctState = questionState.copy(
    feedback = feedback(true),
    answeredCount = 6,
    remainingCount = 4,
    coins = 30.0,
    selectedOptionIndex = 1,
)

/** Wrong option picked: the card stays in the queue, `-5`. */
private val wrongState = questionState.copy(
    feedback = feedback(false),
    answeredCount = 6,
    remainingCount = 5,
    coins = 20.0,
    selectedOptionIndex = 2,
)

/** Finished session summary: 17 of 20 correct. */
private val summaryState = TrainingUiState(
    answeredCount = 20,
    correctCount = 17,
    wrongCount = 3,
    coins = 70.0,
    isTrainingFinished = true,
    learnMode = TrainingMode.PICK_ANSWER,
    bestCombo = 10,
    learningSet = listOf("reliable", "to postpone", "a receipt"),
    durationMillis = 154_000L,
)

/** Feedback for the sample card; a wrong answer reveals the correct term. */
private fun feedback(correct: Boolean): CardFeedback = CardFeedback(
    isCorrect = correct,
    pointsDelta = if (correct) 5.0 else -5.0,
    accentRed = 0,
    accentGreen = 0,
    empowered = false,
    correctTerm = "надійний",
    givens = emptyList(),
    showCorrectAnswer = !correct,
    completedAll = false,
    nextPlanned = false,
)

// -- Desktop previews --------------------------------------------------------

@Preview(name = "Pick · desktop · question", widthDp = 1440, heightDp = 960)
@Composable
public fun PickDesktopQuestionPreview() {
    // questionState sets no feedback or selectedOptionIndex, so those stay at TrainingUiState's
    // defaults and the screen draws from the card and counters alone.
    MemoPreview { PickAnswerScreen(state = questionState) }
}

/**
 * The pick is consistent with the card: index 1 is "reliable", the only option whose flag is true.
 * Coins follow the delta from feedback(true): 25 + 5 = 30.
 */
@Preview(name = "Pick · desktop · correct", widthDp = 1440, heightDp = 960)
@Composable
public fun PickDesktopCorrectPreview() {
    // The correct state also drops remainingCount from 5 to 4, so the progress display should show
    // one fewer card left.
    MemoPreview { PickAnswerScreen(state = correctState) }
}

/**
 * Index 2 is "responsible", whose flag is false, and coins go 25 − 5 = 20. feedback(false) sets
 * showCorrectAnswer, so the screen can reveal "надійний".
 */
@Preview(name = "Pick · desktop · wrong", widthDp = 1440, heightDp = 960)
@Composable
public fun PickDesktopWrongPreview() {
    // answeredCount rises to 6 while remainingCount stays at 5, matching a card that is re-queued
    // after a miss.
    MemoPreview { PickAnswerScreen(state = wrongState) }
}

/**
 * summaryState has no card, so the screen must take its finished branch from isTrainingFinished.
 * The counts agree: 17 + 3 = 20 answered, and 154_000 ms is 2 min 34 s.
 */
@Preview(name = "Pick · desktop · summary", widthDp = 1440, heightDp = 960)
@Composable
public fun PickDesktopSummaryPreview() {
    MemoPreview { PickAnswerScreen(state = summaryState) }
}

// -- Phone previews ----------------------------------------------------------

@Preview(name = "Pick · phone · question", widthDp = 390, heightDp = 844)
@Composable
public fun PickPhoneQuestionPreview() {
    // Phone previews reuse the desktop states at 390 × 844 dp, so any difference comes only from
    // the narrower layout.
    MemoPreview { PickAnswerScreen(state = questionState) }
}

@Preview(name = "Pick · phone · correct", widthDp = 390, heightDp = 844)
@Composable
public fun PickPhoneCorrectPreview() {
    MemoPreview { PickAnswerScreen(state = correctState) }
}

/**
 * This is the only preview that passes dark = true, and its name carries the "dark" label to
 * match.
 */
@Preview(name = "Pick · phone · wrong · dark", widthDp = 390, heightDp = 844)
@Composable
public fun PickPhoneWrongDarkPreview() {
    // Pairing dark theme with the wrong state shows the feedback accents and the revealed answer
    // on a dark background.
    MemoPreview(dark = true) { PickAnswerScreen(state = wrongState) }
}

@Preview(name = "Pick · phone · summary", widthDp = 390, heightDp = 844)
@Composable
public fun PickPhoneSummaryPreview() {
    // The summary on phone checks that the learning set and the stats fit the narrow width.
    MemoPreview { PickAnswerScreen(state = summaryState) }
}
