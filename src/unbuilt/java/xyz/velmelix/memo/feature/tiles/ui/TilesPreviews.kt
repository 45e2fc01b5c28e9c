/*
 * Builds fixed sample states for the input-practice screen and renders them in Compose previews at
 * desktop and phone sizes. A sentence-building card gets its tile bank from buildTileBank. The
 * chosen helper turns words into tile ids, and those ids fill the tileChosen list of the states.
 * The mistake state starts from buildState and replaces fields with copy. A separate dictation
 * state shows half-typed keyboard input.
 */
package xyz.velmelix.memo.feature.tiles.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import kotlin.random.Random
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.feature.tiles.domain.buildTileBank
import xyz.velmelix.memo.feature.tiles.domain.checkTiles
import xyz.velmelix.memo.feature.training.presentation.CardFeedback
import xyz.velmelix.memo.feature.training.presentation.TrainingCardUi
import xyz.velmelix.memo.feature.training.presentation.TrainingUiState
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.AnswerInput
import xyz.velmelix.memo.training.learning.CardKind
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.feature.training.TrainingPreviewContent

/** Реалистичный кадр: составить фразу "I am going home" из плиток с тремя лишними словами. */
private val buildCard = TrainingCardUi(
    id = "home",
    type = LearningItemType.PHRASE,
    promptMain = "я йду додому",
    promptSub = "It's late, … .",
    answer = "I am going home",
    kind = CardKind.LEARN,
    mode = TrainingMode.BUILD_SENTENCE,
    accepted = listOf("I am going home"),
    canSpeak = true,
    tiles = buildTileBank("I am going home", listOf("was", "house", "come"), Random(3)),
)

/**
 * Looks up each word in order and takes the first tile with that text whose id is not yet taken,
 * so a repeated word maps to a different tile. A word with no free matching tile is skipped
 * without error, so the result can be shorter than words.
 */
private fun chosen(card: TrainingCardUi, vararg words: String): List<Int> {
    // Holds the result and also the ids that later lookups must skip.
    val used = mutableListOf<Int>()
    words.forEach { word ->
        card.tiles.firstOrNull { it.text == word && it.id !in used }?.let { used += it.id }
    }
    return used
}

/**
 * Shows "I" and "am" placed. Progress 4 done plus 16 left gives 20 cards, the same total as the
 * other states.
 */
internal val buildState = TrainingUiState(
    card = buildCard,
    progressDone = 4,
    progressLeft = 16,
    xp = 22.0,
    tileChosen = chosen(buildCard, "I", "am"), // середина сборки
    inputMethod = AnswerInput.TILES,
    mode = TrainingMode.BUILD_SENTENCE,
)

/** Вариант с ошибкой: слова в неверном порядке — состояние «не совпал» + собственный фидбек. */
internal val buildHardState = run {
    // The same list feeds both chosen and checkTiles, so the tiles shown and the checked answer
    // always agree.
    val buildWords = listOf("am", "I", "going", "home")
    // Keeps the card, input method and mode of buildState. Progress moves to 5/15 and one mistake
    // is recorded.
    buildState.copy(
        tileChosen = chosen(buildCard, *buildWords.toTypedArray()),
        tileCheck = checkTiles(buildCard.accepted, buildWords),
        mistakes = 1,
        progressDone = 5,
        progressLeft = 15,
        feedback = CardFeedback(
            correct = false, xpGain = 3.2, attempts = 1, streak = 0,
            flashCorrect = false, answer = "I am going home",
            options = emptyList(), isBuild = true, fromShield = false, closeCall = false,
        ),
    )
}

/** Реалистичный кадр: диктант фразы "Dobrý deň" (повторение). */
private val dictationCard = TrainingCardUi(
    id = "den",
    type = LearningItemType.PHRASE,
    promptMain = "Dobrý deň",
    promptSub = "Dobrý deň, ako sa máte?",
    answer = "Dobrý deň",
    kind = CardKind.REVIEW,
    mode = TrainingMode.DICTATION,
    accepted = listOf("Dobrý deň"),
    ttsText = "Dobrý deň",
    alt = "добрий день",
    fuzzy = true,
)

/**
 * The typed text "Dobry" has no diacritic and is shorter than the answer, so the field shows an
 * unfinished entry. Progress 11 plus 9 again totals 20.
 */
internal val dictationState = TrainingUiState(
    card = dictationCard,
    text = "Dobry",          // частично введённый ответ
    progressDone = 11,
    progressLeft = 9,
    xp = 40.0,
    inputMethod = AnswerInput.KEYBOARD,
    mode = TrainingMode.DICTATION,
)

/**
 * Renders the same buildState as the phone preview, so the two layouts can be compared on
 * identical data.
 */
@Preview(name = "Build · desktop · tiles", widthDp = 1440, heightDp = 960)
@Composable
fun BuildDesktopPreview() = MemoPreview { InputPracticeScreen(buildState) }

@Preview(name = "Build · phone · tiles", widthDp = 390, heightDp = 844)
@Composable
fun BuildPhonePreview() = MemoPreview { InputPracticeScreen(buildState) }

@Preview(name = "Build · phone · one mistake", widthDp = 390, heightDp = 844)
@Composable
fun BuildPhoneHardPreview() = MemoPreview { InputPracticeScreen(buildHardState) }

@Preview(name = "Dictation · desktop", widthDp = 1440, heightDp = 960)
@Composable
fun DictationDesktopPreview() = MemoPreview { InputPracticeScreen(dictationState) }

/**
 * Only this preview passes dark = true, so dictation is the only state shown in the dark theme.
 */
@Preview(name = "Dictation · phone · dark", widthDp = 390, heightDp = 844)
@Composable
fun DictationPhoneDarkPreview() = MemoPreview(dark = true) { InputPracticeScreen(dictationState) }

/*
 * Holds five fixed composable lambdas. Each one renders TrainingPreviewContent with a preset state
 * and a canFlip flag, so the previews cover different state and flag combinations. Every lambda is
 * created once as a property of the object and reused on each call.
 */
internal object TilesPreviewPieces {
    internal val buildCanFlip: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = buildState,
            canFlip = true
        )
    }

    internal val dictationNoFlip: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = dictationState,
            canFlip = false
        )
    }

    /**
     * Copies dictationState with showTranslation set to true and leaves the shared dictationState
     * unchanged.
     */
    internal val dictationTranslatedCanFlip: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = dictationState.copy(showTranslation = true),
            canFlip = true
        )
    }

    internal val buildHardCanFlip: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = buildHardState,
            canFlip = true
        )
    }

    /**
     * Uses the same state as the first lambda with canFlip false, so buildState is shown with both
     * flag values.
     */
    internal val buildNoFlip: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = buildState,
            canFlip = false
        )
    }
}
