/*
 * The dashboard's sections: the overview of the active set, the continue card (start, empty state,
 * or the return hero while a return pauses new words), the training methods and the recent sets.
 * Each reads only what it is given and hands taps straight to its callbacks.
 */
package xyz.velmelix.memo.feature.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.ui.theme.MemoShapeTokens
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.feature.dashboard.presentation.DashboardUiState
import xyz.velmelix.memo.feature.dashboard.presentation.DeckUiModel
import xyz.velmelix.memo.feature.dashboard.presentation.TrainingMethod
import xyz.velmelix.memo.feature.sets.ui.setMeta
import xyz.velmelix.memo.feature.sets.ui.labelRes
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_import
import xyz.velmelix.memo.resources.action_load_demo
import xyz.velmelix.memo.resources.continue_cards
import xyz.velmelix.memo.resources.continue_done
import xyz.velmelix.memo.resources.continue_empty_body
import xyz.velmelix.memo.resources.continue_empty_title
import xyz.velmelix.memo.resources.continue_start
import xyz.velmelix.memo.resources.continue_statistics
import xyz.velmelix.memo.resources.home_all_sets
import xyz.velmelix.memo.resources.home_methods
import xyz.velmelix.memo.resources.home_recent_sets
import xyz.velmelix.memo.resources.overview_mastered
import xyz.velmelix.memo.resources.overview_score
import xyz.velmelix.memo.resources.overview_words
import xyz.velmelix.memo.resources.return_catching_up_title
import xyz.velmelix.memo.resources.return_end
import xyz.velmelix.memo.resources.return_forecast
import xyz.velmelix.memo.resources.return_one_more
import xyz.velmelix.memo.resources.return_backlog
import xyz.velmelix.memo.resources.return_spread
import xyz.velmelix.memo.resources.return_warm_up
import xyz.velmelix.memo.resources.return_welcome_title
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.training.learning.returning.ReturnPhase

/**
 * The active set's numbers: words, mastered (with a bar) and the average score. Its width is its
 * content's unless the caller's modifier fixes it.
 */
@Composable
fun OverviewCard(state: DashboardUiState, modifier: Modifier = Modifier) {
    // The width is set after the caller's modifier, so a width the caller has already fixed wins.
    // Otherwise the card takes its widest child's width, and the progress bar's fillMaxWidth fills
    // that width instead of stretching the card.
    Card(modifier.width(IntrinsicSize.Max), shape = MemoShapeTokens.card) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A set without a title falls back to the default set name.
            Text(
                state.activeSetTitle ?: stringResource(Res.string.set_default_name),
                style = MemoTheme.typeExtras.cardTitleSmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // These are three figures side by side. The mastered value gets a % appended to
                // the whole number, while the average score arrives as ready-made text.
                Figure(state.totalCount.toString(), stringResource(Res.string.overview_words))
                Figure("${state.masteredPercent}%", stringResource(Res.string.overview_mastered))
                Figure(state.averageScoreText, stringResource(Res.string.overview_score))
            }
            // The indicator reads its progress as a fraction where 1 means full, unlike
            // masteredPercent above. Passing a lambda means the value is read when the bar is
            // drawn.
            LinearProgressIndicator(progress = { state.masteredProgress }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Shows a large value over a smaller label in the muted colour.
 */
@Composable
private fun Figure(value: String, label: String) {
    Column {
        Text(value, style = MaterialTheme.typography.headlineSmall)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The call to action: the return hero while a return pauses new words, the empty state when the
 * active set has no words, and otherwise today's session.
 */
@Composable
fun ContinueCard(
    state: DashboardUiState,
    compact: Boolean,
    onStartTraining: () -> Unit,
    onOpenStatistics: () -> Unit,
    onLoadDemo: () -> Unit,
    onOpenImport: () -> Unit,
    returnActions: ReturnHeroActions,
    modifier: Modifier = Modifier,
) {
    // The primary container colour marks this as the main call to action. A compact window gets 20
    // dp of padding and a wider one 28 dp.
    Card(
        modifier.fillMaxWidth(),
        shape = MemoShapeTokens.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(if (compact) 20.dp else 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The first matching branch wins. A return therefore takes precedence over an empty
            // set, and the session view is shown only when there is neither.
            when {
                state.returnStatus.isReturning -> ReturnHero(state, onStartTraining, returnActions)
                state.isEmpty -> {
                    Text(stringResource(Res.string.continue_empty_title), style = MemoTheme.typeExtras.cardTitle)
                    Text(stringResource(Res.string.continue_empty_body))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = onLoadDemo) { Text(stringResource(Res.string.action_load_demo)) }
                        OutlinedButton(onClick = onOpenImport) { Text(stringResource(Res.string.action_import)) }
                    }
                }
                else -> {
                    // With cards due, the title is a plural form that gets dueCount both to pick
                    // the form and as its argument. With none due, it shows the done text, and the
                    // Start button below is left out, so only Statistics remains.
                    Text(
                        if (state.dueCount > 0) pluralStringResource(Res.plurals.continue_cards, state.dueCount, state.dueCount)
                        else stringResource(Res.string.continue_done),
                        style = MemoTheme.typeExtras.cardTitle,
                    )
                    if (state.sessionModes.isNotEmpty()) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Every mode chip calls the same onStartTraining, and no mode is
                            // passed with it. The chips label what the session contains rather
                            // than choosing a mode.
                            state.sessionModes.forEach { mode ->
                                AssistChip(onClick = onStartTraining, label = { Text(stringResource(mode.labelRes)) })
                            }
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (state.dueCount > 0) {
                            Button(onClick = onStartTraining) { Text(stringResource(Res.string.continue_start)) }
                        }
                        OutlinedButton(onClick = onOpenStatistics) { Text(stringResource(Res.string.continue_statistics)) }
                    }
                }
            }
        }
    }
}

// The warm-up day, then catching up on the backlog, with the way out of the return.
@Composable
private fun ReturnHero(state: DashboardUiState, onStartTraining: () -> Unit, actions: ReturnHeroActions) {
    val status = state.returnStatus
    // The WARM_UP phase shows the welcome text with the warm-up card count and minutes. Any other
    // phase shows the catching-up view with the backlog, the daily forecast and a progress bar.
    if (status.phase == ReturnPhase.WARM_UP) {
        Text(stringResource(Res.string.return_welcome_title), style = MemoTheme.typeExtras.cardTitle)
        Text(stringResource(Res.string.return_warm_up, status.warmUpCards, status.warmUpMinutes))
    } else {
        Text(stringResource(Res.string.return_catching_up_title), style = MemoTheme.typeExtras.cardTitle)
        // backlog is passed twice: once to choose the plural form and once as the format argument.
        Text(pluralStringResource(Res.plurals.return_backlog, status.backlog, status.backlog))
        // The forecast text takes minutesPerDay and daysLeft, in that order, as its arguments.
        Text(stringResource(Res.string.return_forecast, status.minutesPerDay, status.daysLeft))
        LinearProgressIndicator(progress = { status.progress }, modifier = Modifier.fillMaxWidth())
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Once today's cap is used up, the next session is an extra one.
        if (status.capUsed) {
            Button(onClick = actions.onOneMoreSession) { Text(stringResource(Res.string.return_one_more)) }
        } else {
            Button(onClick = onStartTraining) { Text(stringResource(Res.string.continue_start)) }
        }
        // Spread appears only while canSpread is true. End return is always available as the last
        // button.
        if (status.canSpread) {
            OutlinedButton(onClick = actions.onSpread) { Text(stringResource(Res.string.return_spread)) }
        }
        TextButton(onClick = actions.onEndReturn) { Text(stringResource(Res.string.return_end)) }
    }
}

/** The training methods as tiles: short titles when compact, titles with descriptions otherwise. */
@Composable
fun MethodsSection(methods: List<TrainingMethod>, compact: Boolean, onMethodClick: (TrainingMethod) -> Unit) {
    // A compact window shows 150 dp tiles with short titles only. A wider one shows 240 dp tiles
    // with the full title and a description under it.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(Res.string.home_methods), style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            methods.forEach { method ->
                val look = method.look()
                Surface(
                    onClick = { onMethodClick(method) },
                    shape = MemoShapeTokens.largeIncreased,
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                    modifier = Modifier.width(if (compact) 150.dp else 240.dp),
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each tile's icon sits in a 44 dp badge whose shape and colours come from
                        // look(), so methods are told apart by more than their titles.
                        Surface(shape = look.shape, color = look.container, contentColor = look.content) {
                            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                                Icon(look.icon, contentDescription = null)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                stringResource(if (compact) method.shortTitleRes else method.titleRes),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            if (!compact) {
                                Text(
                                    stringResource(method.descriptionRes),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TrainingMethod.look(): MethodLook {
    val colors = MaterialTheme.colorScheme
    val extended = MemoTheme.extendedColors
    return when (this) {
        TrainingMethod.FLASHCARDS -> MethodLook(Icons.Rounded.Style, MemoShapeTokens.methodSquircle, colors.primaryContainer, colors.onPrimaryContainer)
        TrainingMethod.WRITING -> MethodLook(Icons.Rounded.Edit, MemoShapeTokens.methodCircle, colors.secondaryContainer, colors.onSecondaryContainer)
        TrainingMethod.MATCH -> MethodLook(Icons.Rounded.Link, MemoShapeTokens.methodLeaf, colors.tertiaryContainer, colors.onTertiaryContainer)
        TrainingMethod.CHOICE -> MethodLook(Icons.Rounded.Checklist, MemoShapeTokens.methodBubble, extended.sunContainer, extended.onSunContainer)
        TrainingMethod.BUILD_SENTENCE -> MethodLook(Icons.Rounded.Extension, MemoShapeTokens.methodSquare, extended.roseContainer, extended.onRoseContainer)
        TrainingMethod.DICTATION -> MethodLook(Icons.AutoMirrored.Rounded.VolumeUp, MemoShapeTokens.methodCircle, colors.primaryContainer, colors.onPrimaryContainer)
        TrainingMethod.FILL_GAP -> MethodLook(Icons.Rounded.TextFields, MemoShapeTokens.methodSquircle, colors.surfaceVariant, colors.onSurfaceVariant)
    }
}

/** The recent sets; a tap makes one the active set. */
@Composable
fun DecksSection(decks: List<DeckUiModel>, compact: Boolean, onSelectDeck: (String) -> Unit, onOpenAllSets: () -> Unit) {
    // A compact window uses 300 dp cards and a wider one 260 dp cards. The selected deck gets the
    // secondary container colour, and a tap passes the deck's id to onSelectDeck.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(Res.string.home_recent_sets), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onOpenAllSets) { Text(stringResource(Res.string.home_all_sets)) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            decks.forEach { deck ->
                Card(
                    modifier = Modifier.width(if (compact) 300.dp else 260.dp).clickable { onSelectDeck(deck.id) },
                    shape = MemoShapeTokens.largeIncreased,
                    colors = CardDefaults.cardColors(
                        containerColor = if (deck.selected) MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surfaceContainerLow,
                    ),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // An untitled deck falls back to the default set name. The meta line under
                        // it comes from setMeta.
                        Text(deck.title ?: stringResource(Res.string.set_default_name), style = MaterialTheme.typography.titleSmall)
                        Text(setMeta(deck), style = MaterialTheme.typography.bodySmall)
                        // Each card's bar shows the deck's progress, read as a fraction where 1
                        // means full.
                        LinearProgressIndicator(progress = { deck.progress }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
