/*
 * Shows the settings screen inside a scrolling column that fills the rest of its parent column,
 * and fills it from the shared AppState. Each control gets a current value from the state and a
 * callback bound to the matching state method. Values read through holders or computed from items
 * are cached with remember and recomputed when a revision key changes. Legal links and the privacy
 * action build their URLs from the app language at the time they are used.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.links.privacyPolicyUrl
import xyz.velmelix.memo.core.links.termsOfServiceUrl
import xyz.velmelix.memo.feature.settings.SettingsScreen
import xyz.velmelix.memo.feature.settings.TestingSettings
import xyz.velmelix.memo.feature.training.presentation.TrainingSessionModel
import xyz.velmelix.memo.training.learning.TrainingMode

// Lays out the scrollable settings column and wires each settings control
// to its state action.
@Composable
private fun ColumnScope.SettingsDestination(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    horizontalPadding: Dp,
) {
    // Read here because a CompositionLocal can only be read during composition, while the link
    // buttons and the privacy lambda open URIs later from click handlers.
    val uriHandler = LocalUriHandler.current
    // weight(1f) makes the column take only the height left in the parent column, which is why
    // this is a ColumnScope extension, and that bounded height is what lets verticalScroll scroll
    // the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = horizontalPadding, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // crashReportsEnabled is passed as null whenever state.crashReporting is null, whatever
        // the stored flag says. learningSettings is read from its holder only when
        // settingsRevision changes, so any change must bump that revision before the screen shows
        // it. availableModes joins the base list with three extra modes, so a base list of two
        // modes gives five. The bound updates::simulate reference is remembered on state.updates,
        // so it stays the same object until the updates instance changes.
        SettingsScreen(
            wide = compact,
            language = state.appLanguage,
            onChangeLanguage = state::changeLanguage,
            themeMode = state.themeMode,
            onChangeTheme = state::changeTheme,
            crashReportsEnabled = state.crashReportsEnabled.takeIf { state.crashReporting != null },
            onChangeCrashReports = state::changeCrashReports,
            usageStatsEnabled = state.usageStatsEnabled,
            onChangeUsageStats = state::changeUsageStats,
            reminderSchedule = state.reminderSchedule,
            onChangeReminder = state::changeReminder,
            learningSettings = remember(state.settingsRevision) { state.learningSettings.current },
            availableModes = TrainingSessionModel.AVAILABLE_MODES + TrainingMode.DICTATION +
                TrainingMode.FLASHCARDS + TrainingMode.MATCH_PAIRS,
            onChangeLearningSettings = state::changeLearningSettings,
            onResetSettings = { state.resetSettings() },
            resetKey = state.settingsResetKey,
            legalLinks = {
                inputs.legalLinkButton(
                    uriHandler = uriHandler,
                    language = state.appLanguage,
                    label = stringResource(Res.string.legal_privacy_policy),
                    url = { privacyPolicyUrl(it) },
                    modifier = Modifier.widthIn(min = 180.dp),
                )
                inputs.legalLinkButton(
                    uriHandler = uriHandler,
                    language = state.appLanguage,
                    label = stringResource(Res.string.legal_terms_of_service),
                    url = { termsOfServiceUrl(it) },
                    modifier = Modifier.widthIn(min = 180.dp),
                )
            },
            testingSettings = TestingSettings(
                returnSimulated = state.returnSimulated,
                onChangeReturnSimulated = state::simulateReturn,
                onMakeDueForReview = state::makeReviewsDue,
                paceSimulation = state.paceSimulation,
                onChangePaceSimulation = state::simulatePaceAdvice,
                onSendTestCrash = state::sendTestError,
                updateSimulation = state.updates.simulation,
                onChangeUpdateSimulation = remember(state.updates) { state.updates::simulate },
            ),
            paceAdvice = remember(state.settingsRevision, state.paceRevision, state.items, state.activeSetId) {
                // Advice is recomputed only when the settings revision, the pace revision, the
                // item list or the active set id changes. Other changes that affect the advice
                // leave the cached value in place.
                state.learning.paceAdvice(state.items)
            },
            onDismissPaceAdvice = state::dismissPaceAdvice,
            onOpenPrivacyPolicy = {
                // Falls back to the device language when no app language is chosen.
                val tag = state.appLanguage.tag ?: Locale.current.language
                uriHandler.openUri(privacyPolicyUrl(tag))
            },
        )
    }
}
