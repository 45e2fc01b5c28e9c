/*
 * Builds fixed sample states for the flashcards screen and renders them in six Compose previews:
 * front, flipped and summary, each at desktop and phone size. Every preview goes through Content,
 * which calls FlashcardsScreen with empty callbacks, inside MemoPreview.
 */
package xyz.velmelix.memo.feature.flashcards.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardUi
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardsUiState
import xyz.velmelix.memo.feature.flashcards.presentation.NextCardUi
import xyz.velmelix.memo.training.learning.LearningState

/**
 * Shared by frontState and flippedState; locked and loading are false, so the card shows as a
 * plain open card.
 */
private val sampleCard = FlashcardUi(
    id = "deadline",
    locked = false,
    state = LearningState.LEARNING,
    word = "the deadline",
    translation = "кінцевий термін",
    translations = listOf("дедлайн", "крайній строк"),
    example = "We need to meet the deadline by Friday.",
    highlight = "the deadline",
    loading = false,
)

/**
 * The counts and scores are fixed literals, and nothing here derives one from another.
 */
private val frontState = FlashcardsUiState(
    card = sampleCard,
    nextCard = NextCardUi("reliable", false, LearningState.NEW),
    total = 6,
    reviewed = 14,
    remaining = 5,
    correct = 2,
    wrongCount = 2,
    averageScore = 3.0,
    minScore = 1.0,
    maxScore = 1.0,
    trend = -1.0,
)

/**
 * copy keeps every other field of frontState, so this state differs only in isFlipped, hasAnswer
 * and wrongCount, which goes from 2 to 3.
 */
private val flippedState = frontState.copy(isFlipped = true, hasAnswer = true, wrongCount = 3)

/**
 * Sets no card or nextCard, so those fields take FlashcardsUiState defaults; isSummary selects the
 * end-of-session view.
 */
private val summaryState = FlashcardsUiState(
    total = 20,
    remaining = 14,
    correct = 4,
    wrongCount = 2,
    averageScore = 8.0,
    words = listOf("the deadline", "to postpone", "reliable", "to estimate"),
    isSummary = true,
)

/**
 * All callbacks are no-op lambdas, so taps in a preview change nothing; compact is passed straight
 * through to FlashcardsScreen.
 */
@Composable
private fun Content(state: FlashcardsUiState, compact: Boolean) = FlashcardsScreen(
    state = state,
    title = "Мої слова · Складні",
    compact = compact,
    onBack = {}, onSpeak = {}, onNavigate = {}, onFlip = {}, onAnswer = {}, onDismissError = {},
)

/**
 * Desktop previews at 1440 by 960 pass compact = false, while phone previews at 390 by 844 pass
 * compact = true.
 */
@Preview(name = "Flashcards · desktop · front", widthDp = 1440, heightDp = 960)
@Composable
fun FlashcardsDesktopFrontPreview() =
    MemoPreview { Content(frontState, compact = false) }

@Preview(name = "Flashcards · desktop · flipped", widthDp = 1440, heightDp = 960)
@Composable
fun FlashcardsDesktopFlippedPreview() =
    MemoPreview { Content(flippedState, compact = false) }

@Preview(name = "Flashcards · desktop · summary", widthDp = 1440, heightDp = 960)
@Composable
fun FlashcardsDesktopSummaryPreview() =
    MemoPreview { Content(summaryState, compact = false) }

@Preview(name = "Flashcards · phone · front", widthDp = 390, heightDp = 844)
@Composable
fun FlashcardsPhoneFrontPreview() =
    MemoPreview { Content(frontState, compact = true) }

/**
 * The only preview that sets dark = true on MemoPreview.
 */
@Preview(name = "Flashcards · phone · flipped · dark", widthDp = 390, heightDp = 844)
@Composable
fun FlashcardsPhoneFlippedPreview() =
    MemoPreview(dark = true) { Content(flippedState, compact = true) }

@Preview(name = "Flashcards · phone · summary", widthDp = 390, heightDp = 844)
@Composable
fun FlashcardsPhoneSummaryPreview() =
    MemoPreview { Content(summaryState, compact = true) }
