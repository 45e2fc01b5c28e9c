/*
 * Lays out the main app frame for the current AppState. A Row applies the scaffold's inner padding
 * and then consumes those insets so nested content does not pad for them again. The navigation
 * rail appears only on wide layouts, and a Column holds the top bar and the destination chosen by
 * state.screen. User actions flow back into AppState through callbacks such as navigate,
 * openImport, setsModel.openAdd and updates.snooze.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import xyz.velmelix.memo.feature.account.presentation.AccountUiState
import xyz.velmelix.memo.feature.account.ui.SyncProgressCard
import xyz.velmelix.memo.feature.update.ui.UpdateBanner

// Main layout: navigation rail on wide screens, the top bar and the content of the current destination.
@Composable
private fun MainDestinations(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    innerPadding: PaddingValues,
) {
    val screen = state.screen
    val uriHandler = LocalUriHandler.current
    Row(
        modifier =
        Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding),
    ) {
        if (!compact) {
            // The import action depends on context: on SETS with a set detail open it calls
            // setsModel.openAdd, and everywhere else it opens the general import flow.
            MemoNavigationRail(
                current = screen,
                onNavigate = state::navigate,
                onImport = { if (screen == AppScreen.SETS && state.setDetailOpen) state.setsModel.openAdd() else state.openImport() },
                modifier = Modifier.fillMaxHeight(),
            )
        }
        // weight(1f) gives this column all the width left beside the rail, or the full width when
        // compact.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // Every screen except SETS gets the shared top bar here.
            if (screen != AppScreen.SETS) {
                val account = inputs.notices
                // syncing is false whenever the account is null or its state is not Ready.
                AppTopBar(
                    compact = compact,
                    notices = account,
                    onOpenNotice = { openNotice(state, uriHandler, it) },
                    onDismissNotice = { dismissNotice(state, it) },
                    syncing =
                    (state.account?.state as? AccountUiState.Ready)
                        ?.syncing ?: false,
                )
            }
            when (screen) {
                // These screens draw nothing below the top bar in this column.
                AppScreen.TRAINING, AppScreen.FLASHCARDS, AppScreen.MATCH -> Unit
                AppScreen.DASHBOARD -> {
                    val updates = state.updates
                    // The banner shows only while bannerVisible is set, and "Maybe later" snoozes
                    // it.
                    if (updates.bannerVisible) {
                        UpdateBanner(
                            status = updates.status,
                            compact = compact,
                            onUpdateNow = { openUpdate(state, uriHandler) },
                            onMaybeLater = updates::snooze,
                        )
                    }
                    // progress is null when there is no account.
                    SyncProgressCard(
                        progress = state.account?.syncProgress,
                        compact = compact,
                    )
                    DashboardDestination(state = state, compact = compact)
                }
                AppScreen.SETS -> {
                    SetsDestination(state = state, inputs = inputs, compact = compact)
                }
                AppScreen.SETTINGS -> {
                    // Settings gets 16 dp of padding on compact layouts and 48 dp on wide ones.
                    val padding = if (compact) 16.dp else 48.dp
                    SettingsDestination(
                        state = state,
                        inputs = inputs,
                        compact = compact,
                        screenPadding = padding,
                    )
                }
            }
        }
    }
}
