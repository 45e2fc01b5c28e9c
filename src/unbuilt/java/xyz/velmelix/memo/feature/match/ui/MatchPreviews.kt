/*
 * Builds fixed Match Game states and renders each one through MatchScreen in six Compose previews.
 * Each preview pairs a board, wrong-pair or summary state with either a desktop frame (compact =
 * false) or a phone frame (compact = true). The wrong-pair state is copied from the board state,
 * so edits to boardState also reach the wrong-pair previews, except for the fields wrongState
 * overrides. All screen callbacks do nothing, so every preview shows a single frozen frame.
 */
package xyz.velmelix.memo.feature.match.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.feature.match.presentation.MatchTileState
import xyz.velmelix.memo.feature.match.presentation.MatchTileUi
import xyz.velmelix.memo.feature.match.presentation.MatchUiState

// Visual preview catalog for the Match Game board.

private val boardState = MatchUiState(
    tiles = tiles(
        "the deadline" to MatchTileState.CORRECT,
        "reliable" to MatchTileState.DONE,
        "to postpone" to MatchTileState.SELECTED,
        "to estimate" to MatchTileState.DEFAULT,
        "a receipt" to MatchTileState.DEFAULT,
        "to borrow" to MatchTileState.DONE,
    ),
    translations = tiles(
        "позичати" to MatchTileState.DONE,
        "надійний" to MatchTileState.DONE,
        "кінцевий термін" to MatchTileState.CORRECT,
        "квитанція" to MatchTileState.DEFAULT,
        "відкладати" to MatchTileState.DEFAULT,
        "оцінювати" to MatchTileState.DEFAULT,
    ),
    correctPairs = 2,
    streak = 3,
    combo = 3,
    totalPairs = 6,
    wordsPlayed = 9,
    wordsTotal = 18,
    accuracyPercent = 45.0,
)

/**
 * Only the tiles, translations, wrongAttempts and showWrongPair are overridden here, so
 * correctPairs = 2, streak, combo and the progress counts are inherited unchanged from boardState.
 */
private val wrongState = boardState.copy(
    tiles = tiles(
        "the deadline" to MatchTileState.DONE,
        "reliable" to MatchTileState.DONE,
        "to postpone" to MatchTileState.WRONG,
        "to estimate" to MatchTileState.DEFAULT,
        "a receipt" to MatchTileState.DEFAULT,
        "to borrow" to MatchTileState.DONE,
    ),
    translations = tiles(
        "позичати" to MatchTileState.DONE,
        "надійний" to MatchTileState.DONE,
        "кінцевий термін" to MatchTileState.DONE,
        "квитанція" to MatchTileState.DEFAULT,
        "відкладати" to MatchTileState.DEFAULT,
        "оцінювати" to MatchTileState.WRONG,
    ),
    wrongAttempts = 1,
    showWrongPair = true,
)

/**
 * This state is constructed fresh rather than copied, so every field not listed, including tiles
 * and translations, takes the MatchUiState constructor default instead of the board values.
 */
private val summaryState = MatchUiState(
    wordsPlayed = 18,
    wordsTotal = 18,
    success = 15,
    fail = 3,
    accuracyPercent = 60.0,
    correctAt = 134_000L,
    correctWords = listOf("to postpone", "a receipt", "to estimate"),
    showSummary = true,
)

/**
 * Passes a fixed match name and empty handlers, so only the state and the compact flag differ
 * between previews, and clicks in an interactive preview change nothing.
 */
@Composable
private fun Content(state: MatchUiState, compact: Boolean) =
    MatchScreen(
        uiState = state,
        matchName = "Мої слова",
        compact = compact,
        onTileClick = { _, _ -> },
        onOpenInstructions = {},
        onWrongPairShown = {},
        onPlayAgain = {},
        onShareMyWords = {},
        onBackHome = {},
    )

@Preview(name = "Match · desktop · board", widthDp = 1440, heightDp = 960)
@Composable
fun MatchDesktopBoardPreview() {
    MemoPreview { Content(boardState, compact = false) }
}

@Preview(name = "Match · desktop · wrong pair", widthDp = 1440, heightDp = 960)
@Composable
fun MatchDesktopWrongPreview() {
    MemoPreview { Content(wrongState, compact = false) }
}

@Preview(name = "Match · desktop · summary", widthDp = 1440, heightDp = 960)
@Composable
fun MatchDesktopSummaryPreview() {
    MemoPreview { Content(summaryState, compact = false) }
}

@Preview(name = "Match · phone · board", widthDp = 390, heightDp = 844)
@Composable
fun MatchPhoneBoardPreview() {
    MemoPreview { Content(boardState, compact = true) }
}

@Preview(name = "Match · phone · wrong pair · dark", widthDp = 390, heightDp = 844)
@Composable
fun MatchPhoneWrongPreview() {
    // This is the only preview that passes dark = true to MemoPreview; the others use its default.
    MemoPreview(dark = true) { Content(wrongState, compact = true) }
}

@Preview(name = "Match · phone · summary", widthDp = 390, heightDp = 844)
@Composable
fun MatchPhoneSummaryPreview() {
    MemoPreview { Content(summaryState, compact = true) }
}

/**
 * The word serves as both the id and the displayed text, so "reliable" to DONE becomes
 * MatchTileUi(id = "reliable", word = "reliable", state = DONE), and two equal words in one list
 * would share an id.
 */
private fun tiles(vararg pairs: Pair<String, MatchTileState>): List<MatchTileUi> =
    pairs.map { (word, state) -> MatchTileUi(id = word, word = word, state = state) }

/*
 * Holds six fixed composable lambdas that each call Content with wrongState, summaryState or
 * boardState and a boolean flag, so every state appears once with true and once with false; as
 * top-level vals, each is built once and reused.
 */
internal val wrongDesktop: @Composable (() -> Unit) =
    { Content(wrongState, false) }

internal val summaryDesktop: @Composable (() -> Unit) =
    { Content(summaryState, false) }

internal val boardPhone: @Composable (() -> Unit) =
    { Content(boardState, true) }

internal val wrongPhone: @Composable (() -> Unit) =
    { Content(wrongState, true) }

internal val summaryPhone: @Composable (() -> Unit) =
    { Content(summaryState, true) }

internal val boardDesktop: @Composable (() -> Unit) =
    { Content(boardState, false) }
