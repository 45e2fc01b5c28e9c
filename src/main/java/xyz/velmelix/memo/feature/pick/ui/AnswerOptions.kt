/*
 * Renders the answer choices of a pick-style training card and maps digit keys to those choices.
 * pickOptionIndex turns a pressed key into a zero-based option index. answerOptionState derives
 * each row's look from the picked index, and AnswerOptions lays out one AnswerOption per card
 * option, forwarding taps through onPick with that same index. Each row picks a palette from its
 * state, fades its container color and shakes once when it becomes wrong. PickHelpBar shows the
 * digit range as a hint along the bottom.
 */
package xyz.velmelix.memo.feature.pick.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.ui.SpeakButton
import xyz.velmelix.memo.core.speech.ui.SpeechUi
import xyz.velmelix.memo.feature.training.KeyCap
import xyz.velmelix.memo.feature.training.bottomShape
import xyz.velmelix.memo.feature.training.presentation.TrainingCardUi
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.pick_key_choose

/**
 * A key's position in this list is the option index it selects, so the number row reaches at most
 * six options.
 */
private val OptionKeys = listOf(
    Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six,
)

/**
 * Numeric keypad keys in the same order as OptionKeys, so both lists give the same index for the
 * same digit.
 */
private val OptionNumPadKeys = listOf(
    Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4, Key.NumPad5, Key.NumPad6,
)

/**
 * Returns -1 when the key is in neither list. For example, Key.Three gives 2, Key.NumPad3 gives 2
 * and Key.A gives -1. A non-negative result can still exceed the card's option count, so callers
 * must check it against the number of options.
 */
fun pickOptionIndex(key: Key): Int {
    val i = OptionKeys.indexOf(key)
    return if (i >= 0) i else OptionNumPadKeys.indexOf(key)
}

/**
 * The order of checks matters. Before a pick every row is DEFAULT. After a pick the correct option
 * shows CORRECT even when it was not chosen, the chosen wrong one shows WRONG, and all others are
 * DIMMED. For options [wrong, correct, wrong] with picked 0, the rows are WRONG, CORRECT, DIMMED.
 * index must be a valid position in card.options.
 */
internal fun answerOptionState(card: TrainingCardUi, index: Int, picked: Int?): AnswerOptionState =
    when {
        picked == null -> AnswerOptionState.DEFAULT
        card.options[index].correct -> AnswerOptionState.CORRECT
        index == picked -> AnswerOptionState.WRONG
        else -> AnswerOptionState.DIMMED
    }

@Composable
fun AnswerOptions(
    card: TrainingCardUi,
    picked: Int?,
    compact: Boolean,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    speech: SpeechUi = SpeechUi(),
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The badge label is i + 1 so it matches the digit keys, and compact mode drops the badge.
        // onPick still receives the zero-based index.
        card.options.forEachIndexed { i, option ->
            AnswerOption(
                text = option.text,
                keyLabel = if (compact) null else (i + 1).toString(),
                state = answerOptionState(card, i, picked),
                onClick = { onPick(i) },
                // Per-option speak button, only when speech is enabled and the
                // option has something to speak.
                trailing = if (speech.enabled && option.speech.isNotBlank()) ({ tint ->
                    SpeakButton(option.speech, speech.languageTag, speech.rate, Modifier.size(36.dp), tint = tint)
                }) else null,
            )
        }
    }
}

/**
 * One answer row. [trailing] is an optional extra affordance (e.g. a
 * per-option speak button) rendered after the title and before the
 * check/× state icon.
 */
@Composable
internal fun AnswerOption(
    text: String,
    keyLabel: String?,
    state: AnswerOptionState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable (Color) -> Unit)? = null,
) {
    val cs = MaterialTheme.colorScheme
    // Each state maps to a complete palette taken from the theme's color scheme, so rows follow
    // light and dark themes.
    val look = when (state) {
        AnswerOptionState.DEFAULT -> OptionLook(
            container = cs.surfaceContainerLowest, border = cs.outlineVariant,
            content = cs.onSurface,
            keyContainer = cs.surfaceContainerHighest, keyContent = cs.onSurfaceVariant,
            icon = null, iconTint = cs.outline,
        )
        AnswerOptionState.CORRECT -> OptionLook(
            container = cs.tertiaryContainer, border = cs.tertiary,
            content = cs.onTertiaryContainer,
            keyContainer = cs.tertiary, keyContent = cs.onTertiary,
            icon = Icons.Rounded.CheckCircle, iconTint = cs.tertiary,
        )
        AnswerOptionState.WRONG -> OptionLook(
            container = cs.errorContainer, border = cs.error,
            content = cs.onErrorContainer,
            keyContainer = cs.error, keyContent = cs.onError,
            icon = Icons.Rounded.Cancel, iconTint = cs.error,
        )
        // Alpha-reduced border and text fade the rows that were neither picked nor correct.
        AnswerOptionState.DIMMED -> OptionLook(
            container = cs.surfaceContainerLow, border = cs.outlineVariant.copy(alpha = 0.5f),
            content = cs.onSurfaceVariant.copy(alpha = 0.7f),
            keyContainer = cs.surfaceContainerHigh, keyContent = cs.outline,
            icon = null, iconTint = cs.outline,
        )
    }
    // Only the container color animates over 150 ms, while border, text, badge and icon colors
    // switch at once.
    val container by animateColorAsState(look.container, animationSpec = tween(150))

    // The wrong-answer shake, keyed on the wrong state only.
    val shake = remember { Animatable(0f) }
    // The key is a boolean, so the effect restarts only when the row enters or leaves WRONG, not
    // on every state change. Six 45 ms steps take about 270 ms and end at 0, which returns the row
    // to its resting position.
    LaunchedEffect(state == AnswerOptionState.WRONG) {
        if (state == AnswerOptionState.WRONG) {
            for (value in listOf(8f, -8f, 6f, -6f, 3f, 0f)) {
                shake.animateTo(value, animationSpec = tween(45))
            }
        }
    }

    // The lambda form of offset reads shake.value during placement, so the shake moves the row
    // without recomposing it. Clicks work only in DEFAULT, so once any answer is picked, no row
    // accepts another tap.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .offset { IntOffset(shake.value.dp.roundToPx(), 0) }
            .clickable(
                enabled = state == AnswerOptionState.DEFAULT,
                role = Role.Button,
                onClick = onClick,
            ),
        shape = MaterialTheme.shapes.large,
        color = container,
        border = BorderStroke(1.dp, look.border),
    ) {
        // Start padding is 12 dp when a key badge is shown and 16 dp when it is not.
        Row(
            modifier = Modifier.padding(start = if (keyLabel != null) 12.dp else 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (keyLabel != null) {
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = MaterialTheme.shapes.small,
                    color = look.keyContainer,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(keyLabel, style = MaterialTheme.typography.labelMedium, color = look.keyContent)
                    }
                }
            }
            // weight(1f) gives the title all remaining width, which keeps the trailing content and
            // state icon at the right edge. Long text is cut to two lines with an ellipsis.
            Text(
                text,
                style = MaterialTheme.typography.titleMedium,
                color = look.content,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The trailing slot receives the row's content color, so an extra control such as the
            // speak button is tinted to match the current state.
            trailing?.invoke(look.content)
            look.icon?.let { icon ->
                Icon(icon, contentDescription = null, tint = look.iconTint, modifier = Modifier.size(20.dp))
            }
        }
    }
}

/** Bottom frame for pick: key hints only. */
@Composable
fun PickHelpBar(optionCount: Int, maxWidth: Dp) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = bottomShape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // The bar spans the full width, while maxWidth caps the inner row, which the Box centers.
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Row(
                modifier = Modifier.widthIn(max = maxWidth).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The hint range always starts at 1 and ends at optionCount, so four options show
                // "1–4".
                KeyCap("1–$optionCount")
                Text(stringResource(Res.string.pick_key_choose), style = MaterialTheme.typography.bodyMedium)
                // Together with the 8 dp row spacing, this leaves 16 dp after the hint text.
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
