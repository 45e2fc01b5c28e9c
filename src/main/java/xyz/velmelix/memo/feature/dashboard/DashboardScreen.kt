/*
 * Builds the home dashboard as one vertically scrolling column whose layout switches on the
 * compact flag. The screen holds no state of its own: it reads everything from DashboardUiState
 * and forwards each callback unchanged to the section composables it calls. Compact mode shows a
 * plain title and puts OverviewCard under ContinueCard. Wide mode puts a two-line title and
 * OverviewCard side by side in one row.
 */
package xyz.velmelix.memo.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.dashboard.presentation.DashboardUiState
import xyz.velmelix.memo.feature.dashboard.presentation.TrainingMethod
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.home_title
import xyz.velmelix.memo.resources.home_title_two_lines

@Composable
fun DashboardScreen(
    state: DashboardUiState,
    compact: Boolean,
    onStartTraining: () -> Unit,
    onMethodClick: (TrainingMethod) -> Unit,
    onSelectDeck: (String) -> Unit,
    onOpenAllSets: () -> Unit,
    onLoadDemo: () -> Unit,
    onOpenImport: () -> Unit,
    onOpenStatistics: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    returnActions: ReturnHeroActions = ReturnHeroActions(),
) {
    // Side margin is 16dp when compact and 48dp otherwise, and it is used for both start and end.
    val horizontal = if (compact) 16.dp else 48.dp
    // Padding comes after verticalScroll, so it scrolls with the content instead of framing the
    // viewport. The caller's contentPadding is added to this screen's own padding. With zero
    // contentPadding, compact mode ends with 96dp of bottom space.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(start = horizontal, top = 8.dp, end = horizontal, bottom = if (compact) 96.dp else 56.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 20.dp else 32.dp),
    ) {
        if (compact) {
            Text(text = stringResource(Res.string.home_title), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        } else {
            // The title keeps the width of its longest word, so it never breaks inside one; the
            // OverviewCard's weight(1f, fill = false) takes what is left, from 320dp up to 480dp.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(text = stringResource(Res.string.home_title_two_lines), style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.onSurface)
                OverviewCard(state, modifier = Modifier.weight(1f, fill = false).padding(start = 16.dp).widthIn(min = 320.dp, max = 480.dp))
            }
        }
        ContinueCard(
            state = state,
            compact = compact,
            onStartTraining = onStartTraining,
            onOpenStatistics = onOpenStatistics,
            onLoadDemo = onLoadDemo,
            onOpenImport = onOpenImport,
            returnActions = returnActions,
        )
        // Wide mode always shows OverviewCard in the header row, but compact mode shows it only
        // when the state is not empty.
        if (compact && !state.isEmpty) {
            OverviewCard(state, modifier = Modifier.fillMaxWidth())
        }
        MethodsSection(state.methods, compact, onMethodClick)
        // The decks section is left out entirely when there are no decks.
        if (state.decks.isNotEmpty()) DecksSection(state.decks, compact, onSelectDeck, onOpenAllSets)
    }
}
