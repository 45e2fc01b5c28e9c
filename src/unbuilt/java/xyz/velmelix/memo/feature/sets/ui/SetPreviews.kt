/*
 * Renders SetScreen in the design-time preview from the shared sample state, always with an empty
 * query and the ALL filter, changing only whether details are passed and whether answers are
 * hidden.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.feature.sets.presentation.ItemFilter
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.feature.sets.presentation.HistoryEntryUi
import xyz.velmelix.memo.feature.sets.presentation.ItemDetailsUi
import xyz.velmelix.memo.feature.sets.presentation.ItemRowUi
import xyz.velmelix.memo.feature.sets.presentation.MemoryUi
import xyz.velmelix.memo.feature.sets.presentation.SetRefUi
import xyz.velmelix.memo.feature.sets.presentation.SetStatsUi
import xyz.velmelix.memo.feature.sets.presentation.SetUiState
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * Shows the screen with details present and answers visible.
 */
@Preview
@Composable
fun SetScreenPreview() = SetScreen(
    state = sampleState,
    details = sampleDetails,
    selectedFilter = ItemFilter.ALL,
    query = "",
    hideAnswers = false,
    actions = SetScreenActions(),
)

/**
 * Passes null details with answers hidden.
 */
@Preview
@Composable
fun SetScreenWithoutDetailsPreview() = SetScreen(
    state = sampleState,
    details = null,
    selectedFilter = ItemFilter.ALL,
    query = "",
    hideAnswers = true,
    actions = SetScreenActions(),
)

/**
 * Takes the same inputs as the first preview except that hideAnswers is true.
 */
@Preview
@Composable
fun SetScreenWithFlagPreview() = SetScreen(
    state = sampleState,
    details = sampleDetails,
    selectedFilter = ItemFilter.ALL,
    query = "",
    hideAnswers = true,
    actions = SetScreenActions(),
)

/*
 * Builds fixed sample data for the set screen and renders it in Compose tooling previews. Eight
 * item rows feed one shared SetUiState, and a separate ItemDetailsUi sample takes its timestamps
 * from a single fixed instant. Each preview wraps SetScreenContent in MemoPreview with a
 * SetScreenModel built from that state.
 */
/**
 * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86,400,000, used to shift sample timestamps by
 * whole days.
 */
private const val DAY = 24L * 60 * 60 * 1000
/**
 * Fixed reference instant, so the derived timestamps are the same on every render rather than
 * following the system clock.
 */
private const val NOW = 1_792_800_000_000L

/**
 * Rows have ids "1" to "8"; the last argument is null only in the SUSPENDED and NEW rows.
 */
private val sampleRows = listOf(
    ItemRowUi("1", "follow up on", "повернутися до (питання)", true, LearningState.LEARNING, 24.0, 0L),
    ItemRowUi("2", "deadline", "кінцевий термін", false, LearningState.REVIEW, 72.0, 11L),
    ItemRowUi("3", "as soon as possible", "якнайшвидше", true, LearningState.REVIEW, 64.0, 35L),
    ItemRowUi("4", "attach", "прикріпити, додати", false, LearningState.RELEARNING, 8.0, 0L),
    ItemRowUi("5", "reschedule", "перенести (на інший час)", false, LearningState.REVIEW, 62.0, 11L),
    ItemRowUi("6", "on behalf of", "від імені", true, LearningState.LEARNING, -14.0, 0L),
    ItemRowUi("7", "per our conversation", "згідно з нашою розмовою", true, LearningState.SUSPENDED, 4.0, null),
    ItemRowUi("8", "invoice", "рахунок-фактура", false, LearningState.NEW, 0.0, null),
)

/**
 * The per-filter counts repeat numbers also passed to SetStatsUi, such as ALL 86 and NEW 27.
 */
internal val sampleState = SetUiState(
    setId = "work",
    title = "Робоче листування",
    isUserCreated = true,
    isRoot = false,
    setLanguage = "en-US",
    stats = SetStatsUi(86, 25, 61, 38, 10, 7, 27, 4),
    statsByFilter = mapOf(
        ItemFilter.ALL to 86,
        ItemFilter.NEW to 27,
        ItemFilter.LEARNING to 10,
        ItemFilter.MASTERED to 38,
        ItemFilter.HARD to 4,
        ItemFilter.SUSPENDED to 7,
    ),
    rows = sampleRows,
    backups = listOf(
        SetRefUi("default", null),
        SetRefUi("work", "Робоче листування"),
        SetRefUi("travel", "Подорожі"),
    ),
)

/**
 * Its id and texts match sample row "5". Its timestamps fall 21 and 2 days before NOW and 11 days
 * after it. The grade list holds 14 entries, the same number passed just before it. History runs
 * newest first, at 2, 13 and 14 days back.
 */
internal val sampleDetails = ItemDetailsUi(
    "5",
    "reschedule",
    null,
    "перенести (на інший час)",
    "Can we reschedule the call to Monday?",
    false,
    LearningState.REVIEW,
    62.0,
    50.0,
    -100.0..100.0,
    NOW - 21 * DAY,
    NOW - 2 * DAY,
    MemoryUi(0.94, 11.0, 4.2),
    NOW + 11 * DAY,
    11L,
    14,
    11,
    4,
    listOf(
        Grade.EASY, Grade.HARD, Grade.AGAIN, Grade.GOOD, Grade.GOOD, Grade.HARD,
        Grade.GOOD, Grade.AGAIN, Grade.GOOD, Grade.GOOD, Grade.GOOD, Grade.EASY,
        Grade.GOOD, Grade.GOOD,
    ),
    listOf(
        HistoryEntryUi(NOW - 2 * DAY, TrainingMode.WRITE_TRANSLATION, Grade.GOOD, 10.0),
        HistoryEntryUi(NOW - 13 * DAY, TrainingMode.PICK_ANSWER, Grade.GOOD, 5.0),
        HistoryEntryUi(NOW - 14 * DAY, TrainingMode.WRITE_TRANSLATION, Grade.AGAIN, -10.0),
    ),
    4,
    null,
)

/**
 * The desktop and phone previews share one model and differ only in width and height.
 */
@Preview(name = "Set · desktop", widthDp = 1440, heightDp = 960)
@Composable
fun SetDesktopPreview() {
    MemoPreview { SetScreenContent(SetScreenModel(sampleState, null)) }
}

@Preview(name = "Set · phone", widthDp = 390, heightDp = 844)
@Composable
fun SetPhonePreview() {
    MemoPreview { SetScreenContent(SetScreenModel(sampleState, null)) }
}

/**
 * Only this preview passes sampleDetails instead of null, and it also requests the dark theme and
 * English.
 */
@Preview(name = "Item · phone · dark (EN)", widthDp = 390, heightDp = 844)
@Composable
fun ItemPhonePreview() {
    MemoPreview(darkTheme = true, language = AppLanguage.ENGLISH) {
        SetScreenContent(SetScreenModel(sampleState, sampleDetails))
    }
}
