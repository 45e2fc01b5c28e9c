/*
 * Renders a scrollable list of study sets with a header, an optional search field, an empty-result
 * message and one card per set, plus a "new set" action placed according to layout width.
 * SetListScreen decides what is shown: it keeps the search query in saveable state, filters only
 * when the list is long, and hands each deck with its resolved title to SetListRow. SetListRow
 * draws a clickable card whose colours, border and trailing control depend on whether the deck is
 * selected, and setMeta builds the card's summary line from localized strings. Every user action
 * goes upward through a callback carrying the deck id, so nothing here changes the sets
 * themselves.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.dashboard.presentation.DeckUiModel
import xyz.velmelix.memo.feature.sets.presentation.SET_SEARCH_THRESHOLD
import xyz.velmelix.memo.feature.sets.presentation.filterSets
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.cards_count
import xyz.velmelix.memo.resources.deck_due
import xyz.velmelix.memo.resources.deck_meta
import xyz.velmelix.memo.resources.nav_sets
import xyz.velmelix.memo.resources.set_activate
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.resources.sets_new
import xyz.velmelix.memo.resources.sets_search_empty
import xyz.velmelix.memo.resources.sets_search_placeholder

/**
 * The Sets list. The active set is shown as a filled-tonal surface; the others get an outline
 * and a button to make them active.
 */
@Composable
fun SetListScreen(
    sets: List<DeckUiModel>,
    compact: Boolean,
    onOpenSet: (String) -> Unit,
    onActivateSet: (String) -> Unit,
    onNewSet: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The query survives recreation through rememberSaveable and is kept even while search is
    // hidden, so if the list drops to six sets the typed text is ignored, and it applies again
    // once a seventh set appears.
    var query by rememberSaveable { mutableStateOf("") }
    // Search is only offered once there are more than six sets.
    val searchable = sets.size > SET_SEARCH_THRESHOLD
    // Resolved once and used both for filtering and for rows whose title is null, so untitled sets
    // are matched by the same text they display.
    val defaultTitle = stringResource(Res.string.set_default_name)
    // With seven sets the query goes through filterSets; with six, every set is shown whatever the
    // query holds.
    val visible = if (searchable) filterSets(sets, query, defaultTitle) else sets
    val hPad = if (compact) 16.dp else 40.dp

    Box(modifier = modifier.fillMaxSize()) {
        // The 96 dp bottom padding leaves space below the last row so the floating button used in
        // compact mode does not cover it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(hPad, if (compact) 16.dp else 24.dp, hPad, 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(Res.string.nav_sets),
                        style = if (compact) {
                            MaterialTheme.typography.headlineMedium
                        } else {
                            MaterialTheme.typography.displaySmall
                        },
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                    )
                    // Wide layouts put the new-set button in the header, while compact ones use
                    // the floating button further down, so exactly one of the two is ever shown.
                    if (!compact) {
                        Button(
                            onClick = onNewSet,
                            contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
                        ) {
                            // The icon has no description because the text label beside it already
                            // names the action.
                            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.size(8.dp))
                            Text(stringResource(Res.string.sets_new))
                        }
                    }
                }
            }
            if (searchable) {
                item {
                    val searchPlaceholder = stringResource(Res.string.sets_search_placeholder)
                    // Typing writes back into query, which recomputes visible on the next
                    // recomposition.
                    SearchField(
                        query,
                        { query = it },
                        Modifier
                            .padding(bottom = 8.dp)
                            .then(
                                if (compact) {
                                    Modifier.fillMaxWidth()
                                } else {
                                    Modifier
                                        .widthIn(max = 420.dp)
                                        .fillMaxWidth()
                                },
                            ),
                        searchPlaceholder,
                    )
                }
            }
            // This also shows when there are no sets at all, because visible is then the
            // unfiltered empty list.
            if (visible.isEmpty()) {
                item {
                    Text(
                        text = stringResource(Res.string.sets_search_empty, query.trim()),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                }
            }
            // Rows are keyed by deck id so items keep their identity when the list is filtered or
            // reordered; Compose rejects duplicate keys in a lazy list, so ids must be unique.
            items(visible, key = { it.id }) { deck ->
                SetListRow(
                    deck = deck,
                    title = deck.title ?: defaultTitle,
                    compact = compact,
                    onOpen = { onOpenSet(deck.id) },
                    onActivate = { onActivateSet(deck.id) },
                    modifier = if (compact) {
                        Modifier.fillMaxWidth()
                    } else {
                        Modifier
                            .widthIn(max = 880.dp)
                            .fillMaxWidth()
                    },
                )
            }
        }
        // Drawn after the list inside the Box, so it sits on top of the rows at the bottom-end
        // corner.
        if (compact) {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(Res.string.sets_new)) },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = onNewSet,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}

/**
 * Draws one deck as a card: tapping the card calls onOpen, and for an unselected deck the trailing
 * button calls onActivate instead.
 */
@Composable
private fun SetListRow(
    deck: DeckUiModel,
    title: String,
    compact: Boolean,
    onOpen: () -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.large
    // The selected deck gets a tonal secondary container with matching content colour; the others
    // get the low surface colour with an outline.
    Surface(
        onClick = onOpen,
        shape = shape,
        color = if (deck.selected) scheme.secondaryContainer else scheme.surfaceContainerLow,
        contentColor = if (deck.selected) {
            scheme.onSecondaryContainer
        } else {
            scheme.onSurface
        },
        border = if (deck.selected) null else BorderStroke(1.dp, scheme.outlineVariant),
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.padding(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Compact rows allow the title a second line because they are narrower; wide rows
                // keep it to one line, and longer titles end in an ellipsis.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = if (compact) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = setMeta(deck),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (deck.selected) {
                        scheme.onSecondaryContainer
                    } else {
                        scheme.onSurfaceVariant
                    },
                )
                // The indicator reads deck.progress as a fraction from 0 to 1, and on wide layouts
                // its width is capped at 320 dp rather than stretching across the card.
                LinearProgressIndicator(
                    progress = { deck.progress },
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .then(
                            if (compact) {
                                Modifier.fillMaxWidth()
                            } else {
                                Modifier
                                    .widthIn(max = 320.dp)
                                    .fillMaxWidth()
                            },
                        ),
                )
            }
            // The active deck shows a badge instead of the activate button, so activating an
            // already active set is never offered.
            if (deck.selected) {
                ActiveBadge()
            } else {
                OutlinedButton(
                    onClick = onActivate,
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(8.dp))
                    Text(stringResource(Res.string.set_activate))
                }
            }
        }
    }
}

/**
 * Builds the one-line summary for a deck; it is composable because it resolves string resources.
 */
@Composable
fun setMeta(deck: DeckUiModel): String {
    val base = stringResource(
        Res.string.deck_meta,
        pluralStringResource(Res.plurals.cards_count, deck.itemCount, deck.itemCount),
        deck.progressPercent,
    )
    // For a deck with 12 items, 40 percent progress and 3 due reviews, the result is the deck_meta
    // text for those values, then a middle dot, then the deck_due text for 3; with zero due
    // reviews, only the deck_meta text is returned.
    return if (deck.dueReviews > 0) {
        "$base · ${stringResource(Res.string.deck_due, deck.dueReviews)}"
    } else {
        base
    }
}
