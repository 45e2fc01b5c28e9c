/*
 * Renders the word-tile answer for a training card: an answer row built from tiles picked out of a
 * bank, a verdict-coloured frame and the expected sequence after checking, an input-mode switch,
 * and a dictation prompt. Data flows down from TrainingUiState and TrainingCardUi, and user
 * intents go up through callbacks, so these composables never change the chosen order themselves.
 * While a tile is dragged, AnswerRow keeps a local preview order that reorderAt computes from
 * per-tile rects gathered during placement. It reports one move only when the finger lifts. A
 * non-null state.feedback switches off gestures, the bank and click semantics.
 */
package xyz.velmelix.memo.feature.tiles.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.ViewModule
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.ui.theme.MemoShapeTokens
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.feature.tiles.domain.WordTile
import xyz.velmelix.memo.feature.training.presentation.FeedbackTone
import xyz.velmelix.memo.feature.training.presentation.TrainingCardUi
import xyz.velmelix.memo.feature.training.presentation.TrainingUiState
import xyz.velmelix.memo.feature.training.presentation.tone
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.dictation_listen
import xyz.velmelix.memo.resources.input_switch_keyboard
import xyz.velmelix.memo.resources.input_switch_tiles
import xyz.velmelix.memo.resources.tiles_answer_empty
import xyz.velmelix.memo.resources.tiles_typed_word
import xyz.velmelix.memo.resources.training_correct_answer
import xyz.velmelix.memo.resources.training_translation_label
import xyz.velmelix.memo.training.learning.AnswerInput

/**
 * Stacks the answer surface, the expected answer, the tile bank and the caller's toolbar in one
 * column. It only reads state and forwards intents, so the chosen order changes only when the
 * caller handles onChoose, onRemove or onMove. A non-null feedback marks the card as answered,
 * which thickens the border from 1 to 2 dp and hides the bank.
 */
@Composable
internal fun TileAnswer(
    state: TrainingUiState,
    card: TrainingCardUi,
    compact: Boolean,
    onChoose: (tileId: Int) -> Unit,
    onRemove: (position: Int) -> Unit,
    onMove: (from: Int, to: Int) -> Unit,
    typedWord: String = "",
    toolbar: @Composable () -> Unit = WordTilesUiPieces.noToolbar,
) {
    val cs = MaterialTheme.colorScheme
    val feedback = state.feedback
    val answered = feedback != null
    // tileCheck carries the expected sequence and the wrong positions. It is read together with
    // feedback, since the expected answer shows only when both are present and the match was not
    // exact.
    val check = state.tileCheck
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Surface for the assembled answer: FlowRow of tiles/typed word. ---
        // The border colour reflects the verdict once the answer is checked.
        Surface(
            shape = MemoShapeTokens.card,
            color = cs.surfaceContainerLow,
            border = BorderStroke(
                width = if (answered) 2.dp else 1.dp,
                color = when (feedback?.tone) {
                    // No feedback means no verdict, so the border stays neutral; the
                    // right-with-mistakes tone takes the theme's star colour rather than a
                    // colour-scheme role.
                    null -> cs.outlineVariant
                    FeedbackTone.RIGHT -> cs.tertiary
                    FeedbackTone.RIGHT_WITH_MISTAKES -> MemoTheme.extendedColors.star
                    FeedbackTone.WRONG -> cs.error
                },
            ),
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = if (compact) 64.dp else 72.dp),
        ) {
            AnswerRow(
                state = state,
                card = card,
                compact = compact,
                typedWord = typedWord,
                onRemove = onRemove,
                onMove = onMove,
            )
        }

        // --- The expected sequence, shown after a checked answer that was not an exact match. ---
        if (feedback != null && check != null && !check.isExactMatch) {
            // The expected tiles are joined with single spaces into the format argument. The text
            // is red only for a wrong tone, so a right-with-mistakes answer shows it in the
            // tertiary colour.
            Text(
                text = stringResource(
                    Res.string.training_correct_answer,
                    check.expected.joinToString(" "),
                ),
                color = if (feedback.tone == FeedbackTone.WRONG) cs.error
                        else cs.tertiary,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // --- Bank of available tiles, held in its own surface so it reads as a separate
        // "pool" area. Hidden after an answer is checked. ---
        if (!answered) {
            Surface(
                shape = MemoShapeTokens.card,
                color = cs.surfaceContainerHigh,
                modifier = Modifier.fillMaxWidth(),
            ) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(if (compact) 12.dp else 16.dp),
                ) {
                    // Every tile of the card stays in the bank whether chosen or not, and a chosen
                    // one becomes a placeholder so the others do not shift as the answer grows.
                    // Membership is checked by tile id, so two tiles with the same text are
                    // tracked separately.
                    card.tiles.forEach { tile ->
                        val used = tile.id in state.chosen
                        BankTile(
                            tile = tile,
                            used = used,
                            compact = compact,
                            onClick = { onChoose(tile.id) },
                        )
                    }
                }
            }
        }

        // --- The toolbar (e.g. the input-mode switch) stacks below the tile bank. ---
        toolbar()
    }
}

/**
 * The assembled answer row: tiles (draggable to reorder) followed by any keyboard-typed word
 * (drawn dimmed and outlined, since it is matched as one whole token). Long-pressing a tile
 * lifts it (bigger + elevation) and drags it to reorder the answer; a tap removes it back to
 * the bank.
 *
 * After checking, tiles show their colored verdict (no drag/tap).
 */
@Composable
private fun AnswerRow(
        state: TrainingUiState,
        card: TrainingCardUi,
        compact: Boolean,
        typedWord: String,
        onRemove: (position: Int) -> Unit,
        onMove: (from: Int, to: Int) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val feedback = state.feedback
    val check = state.tileCheck
    // interactive turns false once any feedback exists; it gates the gesture modifier, the
    // accessibility click and the chips' enabled flag alike.
    val interactive = feedback == null

    // Rebuilt only when the card changes; an id in the order with no matching tile is skipped when
    // rendering.
    val tilesById = remember(card) { card.tiles.associateBy { it.id } }
    val haptics = LocalHapticFeedback.current

    // Each tile chip's bounds inside the row, so a dragged tile can find the one under it.
    val bounds = remember(card) { mutableStateMapOf<Int, Rect>() }

    // Drag state: the order being previewed while dragging, the tile being dragged (if any),
    // the pointer's position and where the tile was grabbed (relative to its rect).
    var dragOrder by remember(card) { mutableStateOf<List<Int>?>(null) }
    // All drag state is keyed on card, so a new card starts with a fresh, empty drag state instead
    // of a preview built from the previous card's tiles.
    var dragId by remember(card) { mutableStateOf<Int?>(null) }
    var pointer by remember(card) { mutableStateOf(Offset.Zero) }
    // grab is the offset from the tile's top-left corner to the press point, so the lifted tile
    // does not jump to put its corner under the finger.
    var grab by remember(card) { mutableStateOf(Offset.Zero) }

    // Keep the freshest values reachable from the long-lived gesture handler.
    val chosen by rememberUpdatedState(state.chosen)
    val remove by rememberUpdatedState(onRemove)
    val move by rememberUpdatedState(onMove)

    // The effective order to render: the live-preview order while dragging, else the real one.
    val order = dragOrder ?: state.chosen

    // The handler is keyed on card, not on chosen, so it survives taps and moves; that is why it
    // reads chosen, remove and move through the updated-state holders. When the row is not
    // interactive, no pointer handler is installed at all.
    val gestures = if (!interactive) Modifier else Modifier.pointerInput(card) {
        awaitEachGesture {
            // requireUnconsumed = false lets a press start a gesture even when the down event was
            // already consumed.
            val down = awaitFirstDown(requireUnconsumed = false)
            // The press is matched against the last placed rects, so a press on the hint text, the
            // typed word or a gap finds no tile and ends this gesture with no effect.
            val id = bounds.entries
                .firstOrNull { it.value.contains(down.position) }?.key
                ?: return@awaitEachGesture
            // Null when the press is still held after the long-press timeout.
            val press = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                // A release within the timeout yields TAP, while moving past touch slop or a
                // consumed event yields CANCEL, so a scroll-like motion never removes a tile.
                awaitPressEnd(down, viewConfiguration.touchSlop)
            }
            when (press) {
                Press.TAP -> {
                    // The tile is looked up in the current chosen list at tap time rather than by
                    // its rendered index; an id that is no longer chosen is ignored.
                    val position = chosen.indexOf(id)
                    if (position >= 0) remove(position)
                }
                Press.CANCEL -> Unit
                null -> {
                    // Lift the tile and drag it to reorder.
                    dragId = id
                    // The preview starts from the real order, and from here until release only
                    // dragOrder changes.
                    dragOrder = chosen
                    // Example: a tile placed at left 100, top 20 and pressed at (110, 30) gives
                    // grab (10, 10).
                    grab = bounds[id]?.let { down.position - it.topLeft } ?: Offset.Zero
                    pointer = down.position
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    // drag follows this pointer until it lifts or is cancelled; every change is
                    // consumed so enclosing handlers do not also act on the motion.
                    drag(down.id) { change ->
                        change.consume()
                        pointer = change.position
                        val current = dragOrder ?: return@drag
                        // reorderAt returns the same list instance when nothing changes, so the
                        // identity check fires the tick haptic only on a real swap.
                        val next = reorderAt(current, id, change.position, bounds)
                        if (next !== current) {
                            dragOrder = next
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    }
                    // The preview is cleared before reporting, so the row falls back to
                    // state.chosen as soon as the finger lifts.
                    val finalOrder = dragOrder
                    dragOrder = null
                    dragId = null
                    if (finalOrder != null) {
                        // Each preview step moves only the dragged id and keeps the others in
                        // relative order, so the whole drag collapses into one move. For example,
                        // chosen [4,7,9] with a final preview of [7,9,4] reports move(0, 2), and
                        // dropping the tile back where it started reports nothing.
                        val from = chosen.indexOf(id)
                        val to = finalOrder.indexOf(id)
                        if (from >= 0 && to >= 0 && from != to) move(from, to)
                    }
                }
            }
        }
    }

    // Padding comes before the gesture modifier, so pointer positions and the chips'
    // positionInParent rects are measured in the same padded content space.
    FlowRow(
        modifier = Modifier
            .padding(12.dp)
            .then(gestures),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The hint shows only when nothing is assembled, neither tiles nor a keyboard-typed word.
        if (order.isEmpty() && typedWord.isEmpty()) {
            Text(
                text = stringResource(Res.string.tiles_answer_empty),
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
            )
        }
        // position is the index in the rendered order, which is the preview during a drag.
        // wrongPositions exists only after checking, when no drag is possible, so there it matches
        // the real order.
        order.forEachIndexed { position, id ->
            val tile = tilesById[id] ?: return@forEachIndexed
            // key(id) keeps each chip's state and dispose effect attached to its tile as the order
            // changes, instead of binding them to whichever tile lands in that slot.
            key(id) {
                // Forget the tile's bounds once it leaves the row.
                DisposableEffect(id) {
                    // Without this, a removed tile's stale rect would still catch presses and
                    // still count as a target in reorderAt.
                    onDispose { bounds.remove(id) }
                }
                val dragging = dragId == id
                val wrong = check?.wrongPositions?.contains(position) == true
                Box(
                    modifier = Modifier
                        .onPlaced {
                            val rect = Rect(it.positionInParent(), it.size.toSize())
                            // Comparing first avoids a state-map write, and the reads that depend
                            // on it, on every placement where the rect did not change.
                            if (bounds[id] != rect) bounds[id] = rect
                        }
                        // Raise the lifted tile above its siblings.
                        .zIndex(if (dragging) 1f else 0f)
                        // While lifted, move the tile so the grabbed point tracks the pointer.
                        .graphicsLayer {
                            if (dragging) {
                                bounds[id]?.let {
                                    // Layout keeps the tile in its preview slot, so the slot's
                                    // left and top are subtracted. Example: with slot left 100,
                                    // grab x 10 and pointer x 150, translationX is 40, drawing the
                                    // tile from 140 so the grabbed point stays at 150.
                                    translationX = pointer.x - grab.x - it.left
                                    translationY = pointer.y - grab.y - it.top
                                }
                            }
                        }
                        .scale(if (dragging) 1.06f else 1f)
                        .then(
                            // Lets assistive tech remove the tile with a click action.
                            if (!interactive) Modifier else Modifier.semantics {
                                onClick {
                                    // position comes from the current composition, so it matches
                                    // the rendered order; returning true reports the action as
                                    // handled.
                                    remove(position)
                                    true
                                }
                            },
                        ),
                ) {
                    val container = when {
                        // A wrong position wins over the checked state, so after checking each
                        // tile is either error or tertiary; before checking, tiles use the
                        // secondary container.
                        wrong -> cs.errorContainer
                        check != null -> cs.tertiaryContainer
                        else -> cs.secondaryContainer
                    }
                    val onContainer = when {
                        wrong -> cs.onErrorContainer
                        check != null -> cs.onTertiaryContainer
                        else -> cs.onSecondaryContainer
                    }
                    TileChip(
                        text = tile.text,
                        compact = compact,
                        enabled = interactive,
                        container = container,
                        content = onContainer,
                        onClick = null, // gestures (tap/drag) are the input
                        strike = wrong,
                        elevation = if (dragging) 6.dp else 0.dp,
                    )
                }
            }
        }
        // The typed word follows the tiles and has no entry in bounds, so presses on it find no
        // tile and it can be neither dragged nor removed.
        if (typedWord.isNotEmpty()) {
            // The typed word joins the sequence as a single token, drawn distinctly
            // (dimmed, outlined) since it is not draggable or removable.
            TileChip(
                text = stringResource(Res.string.tiles_typed_word, typedWord),
                compact = compact,
                enabled = false, // dimmed
                container = Color.Transparent,
                content = cs.onSurfaceVariant,
                onClick = null,
                border = cs.outline,
                strike = false,
                elevation = 0.dp,
            )
        }
    }
}

/** How a press on a tile ended: a tap, or cancelled. */
private enum class Press { TAP, CANCEL }

/**
 * Waits for the press started by [down] to end: [Press.TAP] when it is released unconsumed
 * without moving past [touchSlop] (the release is consumed), otherwise [Press.CANCEL].
 */
private suspend fun AwaitPointerEventScope.awaitPressEnd(
    down: PointerInputChange,
    touchSlop: Float,
): Press {
    while (true) {
        val event = awaitPointerEvent()
        // If the event no longer carries this pointer, the press counts as cancelled.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return Press.CANCEL
        if (change.changedToUp()) {
            // An up already consumed elsewhere is not a tap; consuming the release here keeps
            // other handlers from also acting on it.
            if (change.isConsumed) return Press.CANCEL
            change.consume()
            return Press.TAP
        }
        // Distance is measured from the original down position, not from the previous event, so
        // slow drift that adds up past touch slop still cancels.
        if (change.isConsumed || (change.position - down.position).getDistance() > touchSlop) {
            return Press.CANCEL
        }
    }
}

/**
 * The order to preview while tile [id] sits under [pointer]: it takes the place of the tile
 * whose rect contains the pointer once the pointer has crossed that tile's center, or moves to
 * the end when the pointer is right of the last tile and not above its row. Returns the same
 * list when there is nothing to change.
 */
fun reorderAt(
    order: List<Int>,
    id: Int,
    pointer: Offset,
    bounds: Map<Int, Rect>,
): List<Int> {
    val from = order.indexOf(id)
    // An id that is not in the order leaves it unchanged; this also guarantees a non-empty order
    // before last() is called below.
    if (from < 0) return order
    // Only other tiles with a known rect can be targets, so the dragged tile's own slot never
    // matches.
    val to = order.indexOfFirst { it != id && bounds[it]?.contains(pointer) == true }
        .let { target ->
            if (target < 0) {
                // No tile under the pointer: only a position after the last tile moves it.
                val last = order.last()
                // Without the last tile's rect, no end position can be judged, so the order is
                // kept.
                val lastRect = bounds[last] ?: return order
                if (last == id) return order
                // The pointer must be at or below the top of the last tile and strictly to its
                // right; anywhere else outside every rect, such as a gap between tiles, nothing
                // moves.
                if (pointer.y < lastRect.top || pointer.x <= lastRect.right) return order
                order.lastIndex
            } else {
                // Moving right waits for the target's center from the left, and vice versa.
                val r = bounds.getValue(order[target])
                // Example: with order [1,2,3], dragging tile 1 into tile 3's rect gives target 2,
                // but the order changes only once x reaches that rect's centre.
                val crossed = if (target > from) pointer.x >= r.center.x
                              else pointer.x <= r.center.x
                if (!crossed) return order
                target
            }
        }
    val next = order.toMutableList()
    // Removing first and then inserting puts the tile exactly at the target index: moving 1 to
    // index 2 in [1,2,3] gives [2,3,1], and moving 3 to index 0 gives [3,1,2].
    next.add(to, next.removeAt(from))
    return next
}

/** A tile in the bank: solid when available, an empty placeholder once used. */
@Composable
private fun BankTile(
    tile: WordTile,
    used: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // The placeholder keeps the tile's text but draws it transparent, so it takes the same size as
    // the live chip; it has no click handler, so tapping it does nothing.
    if (used) {
        // Empty placeholder so the bank keeps its footprint.
        Box {
            TileChip(
                text = tile.text,
                compact = compact,
                enabled = false,
                container = cs.surfaceContainerHighest,
                content = Color.Transparent,
                onClick = null,
            )
        }
    } else {
        // Only available tiles are clickable, and the caller's handler receives this tile's id.
        TileChip(
            text = tile.text,
            compact = compact,
            enabled = true,
            container = cs.surfaceContainerLowest,
            content = cs.onSurface,
            onClick = onClick,
            border = cs.outlineVariant,
            elevation = 1.dp,
        )
    }
}

/**
 * Draws a tile as a Surface around padded text, with smaller typography and padding in compact
 * layouts. The clickable Surface is used only when onClick is given, because that overload needs a
 * handler; otherwise a plain Surface leaves input to the caller's gestures. A null border draws
 * none, and strike puts a line through the text.
 */
@Composable
private fun TileChip(
    text: String,
    compact: Boolean,
    enabled: Boolean,
    container: Color,
    content: Color,
    onClick: (() -> Unit)?,
    border: Color? = null,
    strike: Boolean = false,
    elevation: Dp = 0.dp,
) {
    val label: @Composable () -> Unit = {
        Text(
            text = text,
            style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
            textDecoration = if (strike) TextDecoration.LineThrough else null,
            modifier = Modifier.padding(
                horizontal = if (compact) 12.dp else 16.dp,
                vertical = if (compact) 8.dp else 10.dp,
            ),
        )
    }
    val shape = MaterialTheme.shapes.medium
    val borderStroke = border?.let { BorderStroke(1.dp, it) }
    if (onClick != null) {
        Surface(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            color = container,
            contentColor = content,
            shadowElevation = elevation,
            border = borderStroke,
            content = label,
        )
    } else {
        Surface(
            shape = shape,
            color = container,
            contentColor = content,
            shadowElevation = elevation,
            border = borderStroke,
            content = label,
        )
    }
}

// ---------------------------------------------------------------------------
// Input-mode switch (tiles ↔ keyboard) — a labeled segmented button.
// ---------------------------------------------------------------------------

@Composable
fun InputSwitch(input: AnswerInput, onToggle: () -> Unit) {
    // The list order sets the segment order and is passed to itemShape, so the first entry gets
    // the leading rounded edge.
    val options = listOf(
        Triple(AnswerInput.TILES, Icons.Rounded.ViewModule, Res.string.input_switch_tiles),
        Triple(AnswerInput.KEYBOARD, Icons.Rounded.Keyboard, Res.string.input_switch_keyboard),
    )
    SingleChoiceSegmentedButtonRow {
        options.forEachIndexed { index, (mode, icon, label) ->
            val selected = input == mode
            // onToggle carries no target mode, so it is called only from the unselected segment;
            // with two modes, a toggle always lands on the other one.
            SegmentedButton(
                selected = selected,
                // Tapping the selected one is a quiet no-op.
                onClick = { if (!selected) onToggle() },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                icon = {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
                // The row sizes itself to its children's narrowest width (IntrinsicSize.Min), which
                // for plain text is its longest word; asking the label for its full width keeps it
                // whole.
                label = { Text(stringResource(label), Modifier.width(IntrinsicSize.Max), maxLines = 1) },
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Dictation mode — no grid, no answer strip; a listen button + the reveal.
// ---------------------------------------------------------------------------

@Composable
internal fun DictationPrompt(
    card: TrainingCardUi,
    state: TrainingUiState,
    compact: Boolean,
    canSpeak: Boolean,
    translationButton: Boolean,
    onListen: () -> Unit,
    onListenSlow: () -> Unit,
    onShowTranslation: () -> Unit,
) {
    // Plays the word instead of showing it: both listen buttons are disabled when canSpeak is
    // false, and the translation is revealed only on request.
    Surface(
        shape = MemoShapeTokens.card,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(
                horizontal = if (compact) 20.dp else 32.dp,
                vertical = if (compact) 20.dp else 28.dp,
            ),
        ) {
            // The big primary action plays the word; the slow pass sits in the row below.
            FilledIconButton(
                onClick = onListen,
                enabled = canSpeak,
                modifier = Modifier.size(if (compact) 80.dp else 96.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.VolumeUp,
                    contentDescription = stringResource(Res.string.dictation_listen),
                    modifier = Modifier.size(if (compact) 40.dp else 48.dp),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = onListenSlow,
                    enabled = canSpeak,
                    content = WordTilesUiPieces.listenSlowLabel,
                )
                // The reveal button is offered only when the caller allows it, and it disappears
                // once the translation is shown below.
                if (translationButton && !state.translationShown) {
                    TextButton(onClick = onShowTranslation, content = WordTilesUiPieces.showTranslationLabel)
                }
            }
            // The reveal depends only on state.translationShown, not on translationButton, so a
            // translation shown by other means still appears.
            if (state.translationShown) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = stringResource(Res.string.training_translation_label),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = card.translation,
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}
