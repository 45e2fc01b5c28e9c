/*
 * Builds fixed training-screen states and draws them with TrainingScreen for Compose previews at
 * desktop and phone sizes. sampleCard feeds typingState, whose check comes from evaluateAnswer run
 * on the card's accepted answers. correctState and wrongState copy typingState, so they keep its
 * card, clear check and add a CardFeedback. summaryState is built on its own with isFinished set.
 * Each preview wraps TrainingPreviewContent in MemoPreview, which also takes the theme and
 * language options.
 */
package xyz.velmelix.memo.feature.training

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.feature.training.presentation.CardFeedback
import xyz.velmelix.memo.feature.training.presentation.TrainingCardUi
import xyz.velmelix.memo.feature.training.presentation.TrainingUiState
import xyz.velmelix.memo.feature.training.presentation.evaluateAnswer
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.CardKind
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * The accepted list is what evaluateAnswer checks the typed text against in typingState.
 * correctState splits the same two entries into its solution and its alternatives.
 */
private val sampleCard = TrainingCardUi(
    lemma = "deadline",
    itemType = LearningItemType.WORD,
    prompt = "the deadline",
    translation = "кінцевий термін, крайній строк",
    example = "We need to meet the deadline by Friday.",
    kind = CardKind.LEARN,
    mode = TrainingMode.WRITE_TRANSLATION,
    accepted = listOf("кінцевий термін", "крайній строк"),
)

/**
 * The typed answer differs from the first accepted entry by one letter. Because check is computed
 * rather than written by hand, this preview shows whatever evaluateAnswer returns for that near
 * miss.
 */
private val typingState = TrainingUiState(
    card = sampleCard,
    typedAnswer = "кінцевий тирмін",
    check = evaluateAnswer(sampleCard.accepted, "кінцевий тирмін", false),
    streak = 1,
    position = 7,
    total = 13,
    progressWidth = 14.0,
)

/**
 * Setting check to null leaves only the feedback to show. The last two CardFeedback arguments are
 * positional, so they bind in declaration order after alternatives.
 */
private val correctState = typingState.copy(
    typedAnswer = "кінцевий термін",
    check = null,
    streak = 0,
    feedback = CardFeedback(
        isCorrect = true,
        deltaElo = 10.0,
        position = 0,
        total = 0,
        isSecond = false,
        solution = "кінцевий термін",
        alternatives = listOf("крайній строк"),
        false,
        false,
    ),
    position = 8,
    total = 12,
    progressWidth = 24.0,
)

/**
 * This differs from correctState in the first positional flag (true here, false there). It also
 * has an empty alternatives list and a negative deltaElo.
 */
private val wrongState = typingState.copy(
    typedAnswer = "останній строк",
    check = null,
    feedback = CardFeedback(
        isCorrect = false,
        deltaElo = -10.0,
        position = 3,
        total = 0,
        isSecond = false,
        solution = "кінцевий термін",
        alternatives = emptyList(),
        true,
        false,
    ),
    position = 8,
    total = 13,
    progressWidth = 4.0,
)

/**
 * The card is left at its default. The counts agree: 16 correct + 4 wrong = 20, which matches
 * position.
 */
private val summaryState = TrainingUiState(
    position = 20,
    correct = 16,
    wrong = 4,
    remaining = 3,
    progressWidth = 128.0,
    isFinished = true,
)

/**
 * Every callback is a no-op lambda, so the screen renders without any state holder and taps in the
 * preview change nothing.
 */
@Composable
fun TrainingPreviewContent(
    state: TrainingUiState,
    compact: Boolean,
) {
    TrainingScreen(
        state = state,
        doneText = "Мої слова",
        compact = compact,
        onTypingChanged = { _, _ -> },
        onCheck = {},
        onGiveUp = {},
        onRate = {},
        onContinue = {},
        onFinishSession = {},
        onRestart = {},
        onHome = {},
        onNextAfterSuspend = {},
    )
}

/**
 * Desktop previews use 1440×960 with compact = false. The phone previews below use 390×844 with
 * compact = true.
 */
@Preview(name = "Write · desktop · typing", widthDp = 1440, heightDp = 960)
@Composable
fun TrainingDesktopTypingPreview() {
    MemoPreview { TrainingPreviewContent(typingState, compact = false) }
}

@Preview(name = "Write · desktop · wrong", widthDp = 1440, heightDp = 960)
@Composable
fun TrainingDesktopWrongPreview() {
    MemoPreview { TrainingPreviewContent(wrongState, compact = false) }
}

@Preview(name = "Write · phone · typing", widthDp = 390, heightDp = 844)
@Composable
fun TrainingPhoneTypingPreview() {
    MemoPreview { TrainingPreviewContent(typingState, compact = true) }
}

@Preview(name = "Write · phone · correct", widthDp = 390, heightDp = 844)
@Composable
fun TrainingPhoneCorrectPreview() {
    MemoPreview { TrainingPreviewContent(correctState, compact = true) }
}

@Preview(name = "Write · phone · wrong · dark", widthDp = 390, heightDp = 844)
@Composable
fun TrainingPhoneWrongDarkPreview() {
    // This is the only preview that sets darkTheme.
    MemoPreview(darkTheme = true) { TrainingPreviewContent(wrongState, compact = true) }
}

@Preview(name = "Write · phone · typing (EN)", widthDp = 390, heightDp = 844)
@Composable
fun TrainingPhoneEnglishPreview() {
    // Only the app language changes here. The card text is the same sample data as in the other
    // previews.
    MemoPreview(language = AppLanguage.ENGLISH) { TrainingPreviewContent(typingState, compact = true) }
}

@Preview(name = "Write · phone · summary", widthDp = 390, heightDp = 844)
@Composable
fun TrainingSummaryPreview() {
    MemoPreview { TrainingPreviewContent(summaryState, compact = true) }
}
