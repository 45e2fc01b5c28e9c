/*
 * Builds one sample dashboard state and renders DashboardScreen from it in several Compose
 * previews that vary width, theme, language and data. Every preview goes through
 * DashboardPreviewContent, and all except the empty one start from the shared sampleState.
 */
package xyz.velmelix.memo.feature.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.core.ui.preview.PreviewSizes
import xyz.velmelix.memo.feature.dashboard.presentation.DashboardUiState
import xyz.velmelix.memo.feature.dashboard.presentation.DeckUiModel

// region Sample data

val sampleState =
    DashboardUiState(
        activeSetTitle = "Подорожі",
        activeSetId = "travel",
        totalCount = 120,
        dueCount = 14,
        masteredCount = 86,
        averageScoreText = "42.5",
        decks =
            listOf(
                DeckUiModel(
                    id = "travel",
                    title = "Подорожі",
                    itemCount = 120,
                    masteredCount = 86,
                    selected = true,
                ),
                DeckUiModel("default", null, 64, 12, false, 5),
                DeckUiModel("work", "Робоче листування", 86, 35, false),
                DeckUiModel("food", "Їжа й ресторан", 52, 33, false),
            ),
    )

// endregion

// region Previews

@Composable
fun DashboardPreviewContent(
    state: DashboardUiState,
    compact: Boolean,
) {
    // Every callback is an empty lambda, so the screen renders without a view model and taps in a
    // preview do nothing.
    DashboardScreen(
        state = state,
        compact = compact,
        onStartTraining = {},
        onMethodClick = {},
        onSelectDeck = {},
        onOpenAllSets = {},
        onLoadDemo = {},
        onOpenImport = {},
        onOpenStatistics = {},
    )
}

/**
 * Only this preview passes compact = false, at 1440dp width; the phone previews pass true at
 * 390dp.
 */
@Preview(name = "Home · desktop", widthDp = PreviewSizes.DESKTOP_WIDTH, heightDp = PreviewSizes.DESKTOP_HEIGHT)
@Composable
fun DashboardDesktopPreview() = MemoPreview { DashboardPreviewContent(sampleState, compact = false) }

@Preview(name = "Home · phone", widthDp = PreviewSizes.PHONE_WIDTH, heightDp = PreviewSizes.PHONE_HEIGHT)
@Composable
fun DashboardPhonePreview() = MemoPreview { DashboardPreviewContent(sampleState, compact = true) }

/**
 * Identical to the phone preview except that MemoPreview gets darkTheme = true.
 */
@Preview(name = "Home · phone · dark", widthDp = PreviewSizes.PHONE_WIDTH, heightDp = PreviewSizes.PHONE_HEIGHT)
@Composable
fun DashboardPhoneDarkPreview() = MemoPreview(dark = true) { DashboardPreviewContent(sampleState, compact = true) }

@Preview(name = "Home · phone · all done (EN)", widthDp = PreviewSizes.PHONE_WIDTH, heightDp = PreviewSizes.PHONE_HEIGHT)
@Composable
fun DashboardDonePreview() =
    MemoPreview(language = AppLanguage.ENGLISH) {
        // copy keeps the decks and other counts of sampleState and only sets dueCount to 0, with
        // MemoPreview set to English.
        DashboardPreviewContent(sampleState.copy(dueCount = 0), compact = true)

    }

@Preview(name = "Home · phone · empty", widthDp = PreviewSizes.PHONE_WIDTH, heightDp = PreviewSizes.PHONE_HEIGHT)
@Composable
fun DashboardEmptyPreview() =
    MemoPreview {
        // Only decks is given, so every other field takes the default declared by DashboardUiState
        // rather than a value from sampleState.
        DashboardPreviewContent(DashboardUiState(decks = emptyList()), compact = true)
    }

// endregion
