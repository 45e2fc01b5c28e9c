package xyz.velmelix.memo

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.core.speech.ui.SpeechUi
import xyz.velmelix.memo.feature.account.ui.AccountActions
import xyz.velmelix.memo.feature.adding.ui.QuickAddActions
import xyz.velmelix.memo.feature.notices.presentation.AppNotice
import xyz.velmelix.memo.feature.sets.presentation.ItemDetailsUi
import xyz.velmelix.memo.feature.sets.presentation.SetUiState

/**
 * Bundle of state and actions handed to the app's screens: set state, item details, notices,
 * the speech and set-title lookups, and the quick-add and account actions. Marked [Immutable]
 * because the function references can't be proven stable on their own.
 */
@Immutable
internal class AppScreenInputs(
    val setUi: SetUiState,
    val itemDetails: ItemDetailsUi?,
    val notices: List<AppNotice>,
    val speechFor: (String?) -> SpeechUi,
    val setTitleOf: (String) -> String,
    val quickAddActions: QuickAddActions,
    val accountActions: AccountActions
)
