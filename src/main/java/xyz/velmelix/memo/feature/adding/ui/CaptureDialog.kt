/*
 * Draws a dialog for adding one card from a CaptureState and passes every user action to the
 * CaptureActions callbacks. The only state it keeps is whether the set menu is open. CaptureDialog
 * lays out the front input (word chips for a sentence, a text field otherwise), then the
 * translation field, SetChooser, CaptureHint and the buttons. SetChooser and CaptureHint both find
 * set titles by id in the same sets list, so an unknown id shows up as an empty title. Both save
 * buttons are enabled only when state.canSave is true.
 */
package xyz.velmelix.memo.feature.adding.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.adding.domain.RowIssue
import xyz.velmelix.memo.feature.adding.presentation.CaptureState
import xyz.velmelix.memo.feature.adding.presentation.QuickAddHint
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.cancel
import xyz.velmelix.memo.resources.capture_back_optional
import xyz.velmelix.memo.resources.capture_merge
import xyz.velmelix.memo.resources.capture_pick_words
import xyz.velmelix.memo.resources.capture_qa2
import xyz.velmelix.memo.resources.capture_save
import xyz.velmelix.memo.resources.capture_title
import xyz.velmelix.memo.resources.paste_back
import xyz.velmelix.memo.resources.paste_issue_empty
import xyz.velmelix.memo.resources.paste_issue_long
import xyz.velmelix.memo.resources.paste_issue_pipe
import xyz.velmelix.memo.resources.paste_target
import xyz.velmelix.memo.resources.quick_add_already
import xyz.velmelix.memo.resources.quick_add_front
import xyz.velmelix.memo.resources.quick_add_other_set

/**
 * The add-one-card form as a separate dialog: "new / existing" hints with a merge action,
 * save disabled while the state can't be saved, and a set chooser.
 */
@Composable
internal fun CaptureDialog(
    state: CaptureState,
    sets: List<PasteSetOption>,
    actions: CaptureActions,
) {
    // The colour scheme is read once here and reused for the surface, the secondary text and the
    // chosen-front preview.
    val cs = MaterialTheme.colorScheme
    // Tapping outside or pressing back calls the same onClose as Cancel, so the caller decides
    // when the dialog goes away.
    Dialog(onDismissRequest = actions.onClose) {
        Surface(
            modifier = Modifier.widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = cs.surfaceContainerHigh,
        ) {
            // verticalScroll lets the whole form scroll when the chips, hint and buttons are
            // taller than the dialog, while widthIn above caps its width at 560dp.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(Res.string.capture_title),
                    style = MaterialTheme.typography.headlineSmall,
                )

                // In sentence mode the front cannot be typed; it is whatever state.front holds
                // after word toggles, and it is shown read-only under the chips.
                if (state.isSentence) {
                    Text(
                        stringResource(Res.string.capture_pick_words),
                        style = MaterialTheme.typography.bodyMedium,
                        color = cs.onSurfaceVariant,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Each chip is keyed by its index, not its text, so a sentence with the
                        // same word twice gives two separate chips; onToggleWord gets the index,
                        // and a chip is selected when that index is in state.selected.
                        state.words.forEachIndexed { i, word ->
                            FilterChip(
                                selected = i in state.selected,
                                onClick = { actions.onToggleWord(i) },
                                label = { Text(word) },
                            )
                        }
                    }
                    // The preview stays hidden while the front is empty, for example before any
                    // chip is picked.
                    if (state.front.isNotEmpty()) {
                        Text(
                            state.front,
                            style = MaterialTheme.typography.titleLarge,
                            color = cs.primary,
                        )
                    }
                } else {
                    // singleLine stops Enter from putting a line break into the front.
                    OutlinedTextField(
                        value = state.front,
                        onValueChange = actions.onFrontChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(Res.string.quick_add_front)) },
                        singleLine = true,
                    )
                }

                // The translation is editable in both modes, and its supporting text marks it as
                // optional.
                OutlinedTextField(
                    value = state.translation,
                    onValueChange = actions.onTranslationChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.paste_back)) },
                    supportingText = { Text(stringResource(Res.string.capture_back_optional)) },
                    singleLine = true,
                )

                // The chooser gets only the current setId; a pick goes back through onSet, and the
                // label changes only once the caller supplies a new state.
                SetChooser(setId = state.setId, sets = sets, onSet = actions.onSet)

                // When state.hint is null, nothing is drawn here.
                CaptureHint(hint = state.hint, sets = sets, onMerge = actions.onMerge)

                // End alignment pins both button rows to the right edge, with save-and-open on its
                // own line under Cancel and Save.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(onClick = actions.onClose) {
                            Text(stringResource(Res.string.cancel))
                        }
                        // Enabling depends only on canSave; the dialog does no checking of its
                        // own.
                        Button(onClick = actions.onSave, enabled = state.canSave) {
                            Text(stringResource(Res.string.capture_save))
                        }
                    }
                    // Save-and-open uses the same canSave flag, so it is blocked exactly when
                    // plain save is.
                    TextButton(onClick = actions.onSaveAndOpen, enabled = state.canSave) {
                        Text(stringResource(Res.string.capture_qa2))
                    }
                }
            }
        }
    }
}

/** Set picker: an OutlinedButton showing the current set that opens a menu listing all sets. */
@Composable
private fun SetChooser(setId: String, sets: List<PasteSetOption>, onSet: (String) -> Unit) {
    // The menu's open flag is local UI state kept with remember, not part of CaptureState, so it
    // starts closed each time this chooser enters the composition.
    var open by remember { mutableStateOf(false) }
    // If setId matches no option, the title is an empty string and the button shows only the label
    // and a colon.
    val title = sets.firstOrNull { it.id == setId }?.title.orEmpty()
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { open = true }) {
            // The 280dp width cap, single line and ellipsis keep a long set name from widening the
            // button.
            Text(
                "${stringResource(Res.string.paste_target)}: $title",
                modifier = Modifier.widthIn(max = 280.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.Rounded.ArrowDropDown, contentDescription = null)
        }
        // Capping the height at 360dp makes a long list of sets scroll inside the menu.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 360.dp),
        ) {
            // A pick closes the menu before reporting the id; picking the set already chosen still
            // calls onSet.
            sets.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s.title) },
                    onClick = {
                        open = false
                        onSet(s.id)
                    },
                )
            }
        }
    }
}

/** The new/existing/issue hint: what matched, plus a merge action when merging is possible. */
@Composable
private fun CaptureHint(hint: QuickAddHint?, sets: List<PasteSetOption>, onMerge: () -> Unit) {
    val errorColor = MaterialTheme.colorScheme.error
    val hintStyle = MaterialTheme.typography.bodyMedium
    when (hint) {
        null -> {}

        is QuickAddHint.AlreadyInSet -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f, fill = false) lets a long message shrink to leave room for the Merge
            // button, without stretching a short one across the row.
            Text(
                stringResource(Res.string.quick_add_already, hint.front),
                style = hintStyle,
                color = errorColor,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Merge is offered only when the hint reports that merging is possible.
            if (hint.canMerge) {
                TextButton(onClick = onMerge) { Text(stringResource(Res.string.capture_merge)) }
            }
        }

        is QuickAddHint.InOtherSet -> {
            // This uses the same lookup as SetChooser, so an unknown set id puts an empty name
            // into the message.
            val setName = sets.firstOrNull { it.id == hint.setId }?.title.orEmpty()
            Text(stringResource(Res.string.quick_add_other_set, setName), style = hintStyle, color = errorColor)
        }

        is QuickAddHint.Issue -> {
            // This when is used as a value with no else branch, so it must cover every RowIssue; a
            // new issue kind will not compile until it gets a message here.
            val msg = when (hint.issue) {
                RowIssue.CONTAINS_PIPE -> stringResource(Res.string.paste_issue_pipe)
                // The literal 200 is only passed as the message's format argument; no length is
                // measured here.
                RowIssue.TOO_LONG -> stringResource(Res.string.paste_issue_long, 200)
                RowIssue.EMPTY_FRONT -> stringResource(Res.string.paste_issue_empty)
            }
            Text(msg, style = hintStyle, color = errorColor)
        }
    }
}
