/*
 * Renders the match-pairs game from an immutable MatchUiState and reports every user action
 * through callbacks; it never changes the state itself. Pointer taps and key presses both go
 * through hearTap, which may speak the tile's phrase before forwarding to onTap. Timers run as
 * LaunchedEffects: judged feedback is settled after a flash or shake, and a completed board moves
 * on after a short pause. Both timers depend on the caller changing their state keys to cancel or
 * re-arm them. Board lays out tiles in rows by index, and MatchTile turns each tile state into
 * colours and a shake. Once state.finished is true, the summary replaces the board and the keys
 * switch to play-again and close.
 */
package xyz.velmelix.memo.feature.match.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.LocalSpeaker
import xyz.velmelix.memo.core.speech.ui.SpeechUi
import xyz.velmelix.memo.feature.match.presentation.MatchSide
import xyz.velmelix.memo.feature.match.presentation.MatchTileState
import xyz.velmelix.memo.feature.match.presentation.MatchTileUi
import xyz.velmelix.memo.feature.match.presentation.MatchUiState
import xyz.velmelix.memo.feature.training.PointsChip
import xyz.velmelix.memo.feature.training.PracticeSummary
import xyz.velmelix.memo.feature.training.bottomShape
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.match_again
import xyz.velmelix.memo.resources.match_board
import xyz.velmelix.memo.resources.match_finished_note
import xyz.velmelix.memo.resources.match_instruction
import xyz.velmelix.memo.resources.match_mistakes_count
import xyz.velmelix.memo.resources.match_pairs_progress
import xyz.velmelix.memo.resources.method_match
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.resources.training_card_counter
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * Caps the width of the board column on wide windows; narrower windows use the full width, less
 * the 16 dp side padding.
 */
private val ContentMaxWidth = 760.dp

/** Minimum height of a pair tile. */
private val TileHeight = 64.dp

/** Feedback durations (ms) before the judged outcome is settled. */
private const val CORRECT_FLASH_MS = 400L
/**
 * The wrong delay is longer than the correct one because it must cover the tile shake in
 * MatchTile, which is six 45 ms steps (about 270 ms).
 */
private const val WRONG_SHAKE_MS = 600L

/**
 * A key's position in the list is the tile row index. Key.A is the first right tile and Key.F the
 * sixth, so only six rows can be reached from the keyboard.
 */
private val RightKeys = listOf(Key.A, Key.B, Key.C, Key.D, Key.E, Key.F)
/**
 * Position here is the left tile index, so Key.One maps to 0.
 */
private val LeftKeys = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six)
/**
 * Same indices as LeftKeys, so NumPad1 and Key.One both select left tile 0.
 */
private val LeftNumPadKeys = listOf(Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4, Key.NumPad5, Key.NumPad6)
/**
 * Badge letters for right tiles. Board reads them with getOrNull, so rows past the sixth get no
 * letter badge.
 */
private const val RightLabels = "ABCDEF" // charAt(index)

/**
 * Match-pairs screen: top bar, board meta row, two-column pairs board and the
 * keyboard help panel; shows the summary once the set is finished.
 *
 * Keys: left column `1-6` / numpad, right column `A-F`, Escape clears the
 * selection. When finished, Enter / NumPadEnter plays again and Escape closes.
 */
@Composable
internal fun MatchScreen(
    state: MatchUiState,
    setTitle: String,
    compact: Boolean,
    onTap: (MatchSide, Int) -> Unit,
    onClearSelection: () -> Unit,
    onSettle: (Long) -> Unit,
    onNextBoard: () -> Unit,
    onAgain: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    speech: SpeechUi = SpeechUi(),
) {
    // Speak a tile's phrase when it gets selected, if speech buttons are on for
    // match pairs and the speaker supports the language.
    val speaker = LocalSpeaker.current
    // Shared by clicks and key presses, so both paths speak and forward alike. The tile is looked
    // up before onTap runs, so its state is the one the tap acts on. An index with no tile (e.g.
    // key F on a four-row board) gives null and skips speech, but onTap is still called with that
    // index.
    val hearTap: (MatchSide, Int) -> Unit = { side, index ->
        val tile = (if (side == MatchSide.LEFT) state.left else state.right).getOrNull(index)
        val language = speech.languageTag
        if (
            tile != null &&
            tile.state == MatchTileState.DEFAULT && // a select, not a silent match-deselect
            tile.speech.isNotBlank() &&
            language != null &&
            speech.buttonsIn(TrainingMode.MATCH_PAIRS) &&
            speaker.isAvailable(language)
        ) {
            // Speech starts before onTap, so the phrase plays on the same press that selects the
            // tile.
            speaker.speak(tile.speech, language, speech.rate)
        }
        onTap(side, index)
    }
    // Warm every tile's phrase the moment a board appears, so a later tap plays
    // instantly. Keyed on the content so a restart / next board re-warms only when
    // the words change — never on every tap.
    val boardSpeech = remember(state.left, state.right) {
        (state.left + state.right).map { it.speech }.filter { it.isNotBlank() }
    }
    // boardSpeech is recomputed whenever the tile lists change, including on plain state changes.
    // LaunchedEffect compares keys by equality, though, so a new list with the same phrases does
    // not restart the prefetch.
    LaunchedEffect(boardSpeech, speech.languageTag, speech.rate) {
        val language = speech.languageTag
        // Prefetch runs only when a language is set and speech buttons are on for MATCH_PAIRS, the
        // same gate hearTap uses before speaking.
        if (language != null && speech.buttonsIn(TrainingMode.MATCH_PAIRS)) {
            speaker.prefetch(boardSpeech, language, speech.rate)
        }
    }

    // Keyboard always active: focus the screen so A-F / 1-6 / numpad work
    // without a mouse, and Enter / NumpadEnter play again, Escape quits the set.
    val focus = remember { FocusRequester() }
    // Requested again after each match, board and end: a clicked tile holds the focus and loses it
    // when it is disabled or its board leaves. runCatching discards any exception from the
    // request, so composition carries on.
    LaunchedEffect(state.matched, state.board, state.finished) { runCatching { focus.requestFocus() } }

    // Settle judged feedback after the correct flash / wrong shake; keyed by the
    // feedback id so a new tap re-arms the timer.
    LaunchedEffect(state.feedbackId, state.showingWrong, state.showingCorrect) {
        // No judged feedback is showing, so the effect ends without starting a timer.
        if (!state.showingWrong && !state.showingCorrect) return@LaunchedEffect
        // Example: a wrong pair waits 600 ms and a correct one 400 ms. If feedbackId or either
        // flag changes during the wait, Compose cancels this coroutine and launches a new one, so
        // only the latest feedback gets settled.
        delay((if (state.showingWrong) WRONG_SHAKE_MS else CORRECT_FLASH_MS).milliseconds)
        // Passes the feedbackId from the composition that launched this timer, so the callback
        // learns which feedback the delay was armed for.
        onSettle(state.feedbackId)
    }

    // A cleared board gets a short beat before the fresh one lands so that the
    // completion state doesn't flash by unseen.
    LaunchedEffect(state.boardComplete, state.board) {
        // Also keyed on board, so reaching a new board index restarts the effect. If boardComplete
        // turns false or board changes during the delay, the coroutine is cancelled and
        // onNextBoard is not called.
        if (state.boardComplete) {
            // This 550 ms pause keeps the completed board on screen before the next one replaces
            // it.
            delay(550.milliseconds)
            onNextBoard()
        }
    }

    // The root Column holds both focus and the key handler, so keys work while focus is on it or
    // on anything inside it. onPreviewKeyEvent sees events before the children do, and returning
    // true consumes the key.
    Column(
        modifier = modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown gets past the check above, so a press and its release count once.
                // While the set is finished, only Enter, NumPadEnter and Escape are consumed;
                // every other key falls through as false.
                if (state.finished) {
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter -> {
                            onAgain(); true
                        }

                        Key.Escape -> {
                            onClose(); true
                        }

                        else -> false
                    }
                } else {
                    // Digit row first, then numpad. indexOf returns -1 when the key is absent,
                    // takeIf turns that into null, and the elvis falls back to the numpad list.
                    // Example: NumPad3 gives -1, then null, then index 2; Key.Seven gives -1 in
                    // both lists.
                    val left = LeftKeys.indexOf(event.key).takeIf { it >= 0 }
                        ?: LeftNumPadKeys.indexOf(event.key)
                    // Key.C gives 2, the third right tile. Letters and digits never overlap, so at
                    // most one of left and right is non-negative.
                    val right = RightKeys.indexOf(event.key)
                    when {
                        left >= 0 -> {
                            hearTap(MatchSide.LEFT, left); true
                        }

                        right >= 0 -> {
                            hearTap(MatchSide.RIGHT, right); true
                        }

                        // During a game Escape only clears the selection. Closing by key is
                        // handled only in the finished branch above.
                        event.key == Key.Escape -> {
                            onClearSelection(); true
                        }

                        else -> false
                    }
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(state, compact, onClose)
        if (state.finished) {
            // Weight 1f lets the summary take all the height below the top bar.
            Summary(state, setTitle, compact, onAgain, onClose, Modifier.weight(1f).fillMaxWidth())
        } else {
            // Weighted so it fills the space between the top bar and the help panel, and scrolls
            // when tall tiles overflow it.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(if (compact) 8.dp else 48.dp))
                // Caps content at ContentMaxWidth. The parent's CenterHorizontally centres this
                // block on wide windows, while its own children stay start-aligned.
                Column(Modifier.widthIn(max = ContentMaxWidth).fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                    // Only the compact layout shows the instruction line; the wide layout shows
                    // key badges on the tiles instead.
                    if (compact) { // mobile-instruction
                        Text(
                            stringResource(Res.string.match_instruction),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    MetaRow(state, setTitle, compact)
                    Spacer(Modifier.height(if (compact) 16.dp else 24.dp))
                    // Receives hearTap rather than onTap, so clicks speak exactly as key presses
                    // do.
                    Board(state, compact, hearTap)
                    Spacer(Modifier.height(16.dp))
                }
            }
            // Placed outside the scrolling column, so the help panel stays pinned at the bottom
            // instead of scrolling away.
            if (!compact) BottomHelp()
        }
    }
}

/* —— top bar —————————————————————————————————————————————————————————— */

@Composable
private fun TopBar(state: MatchUiState, compact: Boolean, onClose: () -> Unit) {
    // Padding and spacing tighten in compact mode, and the progress bar's weight takes whatever
    // width is left.
    Row(
        Modifier.fillMaxWidth()
            .padding(
                start = if (compact) 4.dp else 24.dp,
                top = 12.dp,
                end = if (compact) 16.dp else 24.dp,
                bottom = 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp),
    ) {
        IconButton(onClick = onClose, content = closeIcon)
        // Progress is passed as a lambda, so the bar reads state.progress when it draws.
        LinearProgressIndicator(
            progress = { state.progress },
            modifier = Modifier.weight(1f),
        )
        // Set-wide count of matched out of total, unlike the per-board tallies in MetaRow.
        Text(
            stringResource(Res.string.training_card_counter, state.matched, state.total),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        if (!compact) PointsChip(state.points) // points hidden in the compact bar
    }
}

/* —— meta row: board pill + board pairs/mistakes tallies ——————————— */

@Composable
private fun MetaRow(state: MatchUiState, setTitle: String, compact: Boolean) {
    val scheme = MaterialTheme.colorScheme
    // Formats the board index together with the board count, for example the second of three
    // boards.
    val boardLabel = stringResource(Res.string.match_board, state.board, state.boards)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!compact) {
            Text(
                stringResource(Res.string.method_match),
                color = scheme.primary,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
            )
        }
        Surface(shape = MaterialTheme.shapes.small, color = scheme.secondaryContainer) {
            Text(
                // The wide layout shows the set title next to the board index;
                // the compact one keeps just the board meta.
                text = if (compact) boardLabel else boardLabel + " · " + setTitle,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = scheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
        // The weighted spacer pushes both tallies to the end of the row.
        Spacer(Modifier.weight(1f))
        TallyItem(
            Icons.Rounded.Check, scheme.tertiary,
            // Compact: bare counts; the words show on the wide layout only.
            if (compact) "${state.boardMatched}/${state.boardPairs}"
            else stringResource(Res.string.match_pairs_progress, state.boardMatched, state.boardPairs),
        )
        Spacer(Modifier.width(if (compact) 2.dp else 8.dp))
        // pluralStringResource picks the plural form from the first boardMistakes and formats the
        // text with the second. Compact mode shows the bare number instead.
        TallyItem(
            Icons.Rounded.Close, scheme.error,
            if (compact) state.boardMistakes.toString()
            else pluralStringResource(Res.plurals.match_mistakes_count, state.boardMistakes, state.boardMistakes),
        )
    }
}

@Composable
private fun TallyItem(icon: ImageVector, tint: Color, text: String) {
    // Small tinted icon next to a label. The icon has no description, so the text carries the
    // meaning.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    }
}

/* —— the two-column pairs board ———————————————————————————————————— */

@Composable
private fun Board(state: MatchUiState, compact: Boolean, onTap: (MatchSide, Int) -> Unit) {
    // Compact packs the rows slightly tighter.
    val gap = if (compact) 10.dp else 12.dp
    // Rows are built over the indices of state.left, so the left column sets how many rows there
    // are.
    Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
        // Row slots stay aligned by index even when one column runs short;
        // every tile of a row shares the row height.
        for (index in state.left.indices) {
            // IntrinsicSize.Min makes the row as tall as its tallest tile, and each tile's
            // fillMaxHeight stretches it to that height. For example, a four-line tile beside a
            // one-line tile makes both the same height.
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Left then right in each row, both weighted 1f, so the two columns split the
                // width equally.
                for ((side, column) in listOf(
                    MatchSide.LEFT to state.left,
                    MatchSide.RIGHT to state.right,
                )) {
                    // getOrNull lets a shorter column leave an empty slot instead of throwing.
                    val tile = column.getOrNull(index)
                    if (tile == null) {
                        Spacer(Modifier.weight(1f)) // missing slot: tile-sized gap, stays aligned
                        continue
                    }
                    // Key badges (1-6 left, A-F right) show on the wide layout only.
                    val keyLabel = when {
                        compact -> null
                        // Left badges are 1-based, so index 0 shows "1", matching Key.One.
                        side == MatchSide.LEFT -> (index + 1).toString()
                        else -> RightLabels.getOrNull(index)?.toString()
                    }
                    // feedbackId is passed as shakeKey, so a new judgement restarts the shake even
                    // when the tile was already WRONG.
                    MatchTile(
                        tile, keyLabel, state.feedbackId,
                        onClick = { onTap(side, index) },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * One pair tile with an optional key badge. Each state has its own look:
 * - DEFAULT: neutral outlined tile.
 * - SELECTED (chosen, awaiting its pair): thicker primary border.
 * - CORRECT (just-matched feedback): tertiary.
 * - WRONG: error colours plus a short horizontal shake.
 * - DONE (already matched): recessed, greyed and no longer clickable.
 *
 * `modifier` is forwarded so the tile can fill its row's height
 * (`fillMaxHeight` inside an `IntrinsicSize.Min` row).
 */
@Composable
internal fun MatchTile(
    tile: MatchTileUi,
    keyLabel: String?,
    shakeKey: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // Each state builds a TileLook, read below as container, border, borderWidth, content,
    // keyContainer and keyContent.
    val look = when (tile.state) {
        MatchTileState.DEFAULT ->
            TileLook(
                scheme.surfaceContainerLowest, scheme.outlineVariant, 1,
                scheme.onSurface, scheme.surfaceContainerHighest, scheme.onSurfaceVariant,
            )
        MatchTileState.SELECTED -> // chosen, awaiting its pair — thicker primary outline
            TileLook(
                scheme.primaryContainer, scheme.primary, 2,
                scheme.onPrimaryContainer, scheme.primary, scheme.onPrimary,
            )
        MatchTileState.CORRECT -> // just-matched feedback
            TileLook(
                scheme.tertiaryContainer, scheme.tertiary, 1,
                scheme.onTertiaryContainer, scheme.tertiary, scheme.onTertiary,
            )
        MatchTileState.WRONG ->
            TileLook(
                scheme.errorContainer, scheme.error, 1,
                scheme.onErrorContainer, scheme.error, scheme.onError,
            )
        // DONE passes a null border, so no BorderStroke is built and its width of 0 is never read.
        MatchTileState.DONE -> // recessed, greyed — already matched
            TileLook(
                scheme.surfaceContainerLow, null, 0,
                scheme.onSurfaceVariant.copy(alpha = 0.7f), scheme.surfaceContainerHigh, scheme.outline,
            )
    }
    // Only the fill colour animates, over 150 ms; the border and text colours switch at once.
    val fill by animateColorAsState(look.container, animationSpec = tween(150))
    // Wrong = short horizontal shake, re-armed by each new feedback.
    val shake = remember { Animatable(0f) }
    // Keyed on whether the tile is WRONG and on shakeKey. Turning WRONG, or a new feedbackId while
    // still WRONG, starts a fresh shake.
    LaunchedEffect(tile.state == MatchTileState.WRONG, shakeKey) {
        if (tile.state == MatchTileState.WRONG) {
            // Six 45 ms steps (about 270 ms) that end at 0, so the tile returns to its slot well
            // within WRONG_SHAKE_MS.
            for (dx in listOf(8f, -8f, 6f, -6f, 3f, 0f)) shake.animateTo(dx, tween(45))
        }
    }
    val shape = MaterialTheme.shapes.large
    // The lambda form of offset reads shake.value during placement, so each shake frame moves the
    // tile without recomposing it; the dp value is rounded to whole pixels. clickable is disabled
    // for DONE, so a matched tile ignores pointer clicks.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = TileHeight)
            .offset { IntOffset(shake.value.dp.roundToPx(), 0) }
            .clickable(
                enabled = tile.state != MatchTileState.DONE,
                role = Role.Button,
                onClick = onClick,
            ),
        shape = shape,
        color = fill,
        border = look.border?.let { BorderStroke(look.borderWidth.dp, it) },
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A badge appears only when Board passed a label, which happens only on the wide
            // layout. Its 28 dp size matches the trailing Spacer below the text.
            if (keyLabel != null) {
                Surface(Modifier.size(28.dp), shape = MaterialTheme.shapes.small, color = look.keyContainer) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            keyLabel,
                            color = look.keyContent,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            // Up to four lines, then ellipsised.
            Text(
                text = tile.text,
                modifier = Modifier.weight(1f),
                color = look.content,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
            // Mirror the badge's width so the text stays centred.
            if (keyLabel != null) Spacer(Modifier.size(28.dp))
        }
    }
}

@Composable
private fun BottomHelp() {
    // The keyboard help panel, shown on the wide layout only.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = bottomShape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        content = keyboardLegend,
    )
}

/* —— summary ——————————————————————————————————————————————————————— */

@Composable
private fun Summary(
    state: MatchUiState,
    setTitle: String,
    compact: Boolean,
    onAgain: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Forwards the set-wide results to the shared PracticeSummary; compact is passed as its compact
    // flag.
    PracticeSummary(
        eyebrow = stringResource(Res.string.method_match) + " · " + setTitle,
        note = stringResource(Res.string.match_finished_note),
        points = state.points,
        firstTry = state.firstTry,
        withMistake = state.withMistake,
        elapsedMillis = state.elapsedMillis,
        missed = state.missed,
        againLabel = stringResource(Res.string.match_again),
        compact = compact,
        onAgain = onAgain,
        onClose = onClose,
        modifier = modifier,
    )
}

/** The set title, or the default set name when there is none. */
@Composable
fun matchSetTitle(setTitle: String?): String =
    setTitle ?: stringResource(Res.string.set_default_name)
