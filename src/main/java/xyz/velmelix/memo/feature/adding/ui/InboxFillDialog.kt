/*
 * Goes through a set's Inbox one word at a time: the learner types the translation, picks word or
 * phrase, and saves it as an item, leaves it for later or deletes it (with undo). Every change goes
 * through [InboxFillActions]; the dialog only draws [InboxFillState].
 */
package xyz.velmelix.memo.feature.adding.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.ui.SpeakButton
import xyz.velmelix.memo.feature.adding.presentation.InboxFillState
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_close
import xyz.velmelix.memo.resources.action_delete
import xyz.velmelix.memo.resources.action_save
import xyz.velmelix.memo.resources.action_undo
import xyz.velmelix.memo.resources.inbox_fill
import xyz.velmelix.memo.resources.inbox_fill_done
import xyz.velmelix.memo.resources.inbox_fill_later
import xyz.velmelix.memo.resources.inbox_fill_position
import xyz.velmelix.memo.resources.item_kind_phrase
import xyz.velmelix.memo.resources.item_kind_word
import xyz.velmelix.memo.resources.paste_back
import xyz.velmelix.memo.training.LearningItemType

/**
 * Holds no state of its own: it draws the given InboxFillState and sends every tap to actions, so
 * the screen changes only when the caller passes a new state. On a compact window the platform's
 * default dialog width is turned off and the dialog fills the width; otherwise it is at least 420
 * dp wide.
 */
@Composable
fun InboxFillDialog(
    state: InboxFillState,
    speechLanguage: String?,
    speechRate: Double,
    isCompactWindow: Boolean,
    actions: InboxFillActions,
) {
    // A null current entry is the finished state. The title then falls back to the plain heading,
    // the body shows the done message, and Close is the only button left. A non-null entry gets
    // the position title, with state.position and state.total as its two arguments.
    val entry = state.current
    AlertDialog(
        onDismissRequest = actions.onClose,
        properties = DialogProperties(usePlatformDefaultWidth = !isCompactWindow),
        modifier = if (isCompactWindow) Modifier.fillMaxWidth() else Modifier.widthIn(min = 420.dp),
        title = {
            Text(
                if (entry == null) stringResource(Res.string.inbox_fill)
                else stringResource(Res.string.inbox_fill_position, state.position, state.total),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (entry == null) {
                    Text(stringResource(Res.string.inbox_fill_done))
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the word all the row's spare width, so the speak button
                        // stays at the end even when the entry is long.
                        Text(entry.front, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                        SpeakButton(entry.front, speechLanguage, speechRate)
                    }
                    // The example line is shown only when the entry has one; a null example leaves
                    // no empty gap.
                    entry.example?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // Done on the keyboard calls onSave directly. The canSave check that disables
                    // the Save button does not apply on this path.
                    OutlinedTextField(
                        value = state.translation,
                        onValueChange = actions.onTranslationChange,
                        label = { Text(stringResource(Res.string.paste_back)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { actions.onSave() }),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two chips work as a radio pair built on one toggle action. A tap on
                        // the chip that is already selected does nothing. A tap on the other chip
                        // calls onToggleType once, so a WORD entry becomes PHRASE and the reverse.
                        FilterChip(
                            selected = state.type == LearningItemType.WORD,
                            onClick = { if (state.type != LearningItemType.WORD) actions.onToggleType() },
                            label = { Text(stringResource(Res.string.item_kind_word)) },
                        )
                        FilterChip(
                            selected = state.type == LearningItemType.PHRASE,
                            onClick = { if (state.type != LearningItemType.PHRASE) actions.onToggleType() },
                            label = { Text(stringResource(Res.string.item_kind_phrase)) },
                        )
                    }
                }
                // Undo is shown whenever lastDeleted is non-null, and that includes the done
                // state. A delete of the last entry can therefore still be undone after the list
                // runs out. The label puts the deleted entry's front before the undo text.
                if (state.lastDeleted != null) {
                    TextButton(onClick = actions.onUndoDelete) {
                        Text("${state.lastDeleted.value.front} · ${stringResource(Res.string.action_undo)}")
                    }
                }
            }
        },
        confirmButton = {
            if (entry == null) {
                // In the done state Close moves into the confirm slot, because the dismiss slot
                // below is empty.
                Button(onClick = actions.onClose) { Text(stringResource(Res.string.action_close)) }
            } else {
                // Save is disabled while canSave is false, so a tap cannot reach onSave in that
                // state.
                Button(onClick = actions.onSave, enabled = state.canSave) { Text(stringResource(Res.string.action_save)) }
            }
        },
        dismissButton = {
            if (entry != null) {
                // Delete, Later and Close share the dismiss slot only while there is an entry.
                // Later calls onLater and leaves the choice of what comes next to the caller.
                Row {
                    TextButton(onClick = actions.onDelete) { Text(stringResource(Res.string.action_delete)) }
                    TextButton(onClick = actions.onLater) { Text(stringResource(Res.string.inbox_fill_later)) }
                    TextButton(onClick = actions.onClose) { Text(stringResource(Res.string.action_close)) }
                }
            }
        },
    )
}
