/*
 * Compose dialogs for a set screen: adding or editing a learning item, renaming a set, deleting a
 * set and resetting a set's progress. None of them keeps its own copy of the data; every edit goes
 * out through a callback as a new value, and the caller must pass that value back in on the next
 * recomposition or the field will not change. The item editor builds one shared field column,
 * EditorFields, and places it either in a full-screen dialog or in an alert dialog. Error messages
 * come from enum values that the caller supplies, so these dialogs only display validation results
 * and never compute them.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.feature.sets.presentation.ItemForm
import xyz.velmelix.memo.feature.sets.presentation.ItemFormError
import xyz.velmelix.memo.resources.*
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.RenameSetResult

/**
 * Add / edit item. `compact` shows it as a full-screen dialog; otherwise
 * it is shown as an alert dialog.
 */
@Composable
fun ItemEditorDialog(
    form: ItemForm,
    setTitle: String,
    lookAlike: LearningItem?,
    compact: Boolean,
    onChange: (ItemForm) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both strings depend only on form.isNew, so the same dialog reads as an add or an edit screen
    // without any other branch.
    val title = stringResource(if (form.isNew) Res.string.editor_title_new else Res.string.editor_title_edit)
    val saveLabel = stringResource(if (form.isNew) Res.string.action_add else Res.string.action_save)
    if (compact) {
        // Turning off usePlatformDefaultWidth lets the Surface's fillMaxSize cover the whole
        // window instead of the platform's narrow dialog width.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth().height(64.dp).padding(start = 4.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Rounded.Close, contentDescription = stringResource(Res.string.action_close))
                        }
                        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        TextButton(onClick = onSave) { Text(saveLabel) }
                    }
                    // The field column scrolls on its own below the fixed top row, so the close
                    // and save actions stay visible when the content is taller than the screen.
                    EditorFields(
                        form = form, setTitle = setTitle, lookAlike = lookAlike,
                        onChange = onChange, onSave = onSave,
                        modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
            }
        }
    } else {
        // Here too the platform width is turned off, so the dialog's width comes from the 512.dp
        // width given to EditorFields.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { Button(onClick = onSave) { Text(saveLabel) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
            title = { Text(title) },
            text = {
                EditorFields(
                    form = form, setTitle = setTitle, lookAlike = lookAlike,
                    onChange = onChange, onSave = onSave, modifier = Modifier.width(512.dp),
                )
            },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        )
    }
}

/**
 * Draws the shared editor body: a subtitle with the set title, a type selector, the front, back
 * and example fields, an optional look-alike warning and, for new items only, the add-another
 * checkbox. Each control passes a modified copy of form to onChange. onSave is accepted but none
 * of the controls here calls it.
 */
@Composable
private fun EditorFields(
    form: ItemForm,
    setTitle: String,
    lookAlike: LearningItem?,
    onChange: (ItemForm) -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The requester is remembered so that it stays attached to the front field across
    // recompositions.
    val focus = remember { FocusRequester() }
    // The effect restarts whenever either key changes. For example, clearing the front text flips
    // the second key from false to true, so focus is requested again.
    LaunchedEffect(form.isNew, form.front.isEmpty()) {
        // requestFocus throws if the requester is not yet attached to a composable, and
        // runCatching absorbs that failure.
        if (form.front.isEmpty()) runCatching { focus.requestFocus() }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            text = stringResource(Res.string.editor_subtitle, setTitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The list order sets the segment order. The index and size feed itemShape, which rounds
        // only the outer corners of the first and last segments.
        val types = listOf(
            LearningItemType.WORD to Res.string.item_kind_word,
            LearningItemType.PHRASE to Res.string.item_kind_phrase,
        )
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            types.forEachIndexed { index, (type, label) ->
                SegmentedButton(
                    selected = form.type == type,
                    onClick = { onChange(form.withType(type)) },
                    shape = SegmentedButtonDefaults.itemShape(index, types.size),
                ) { Text(stringResource(label)) }
            }
        }

        // The caller's form is the only source of the displayed text, and each keystroke is sent
        // as form.withFront(it).
        TextField(
            value = form.front,
            onValueChange = { onChange(form.withFront(it)) },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            label = { Text(stringResource(Res.string.editor_front)) },
            supportingText = {
                Text(
                    stringResource(
                        when (form.error) {
                            // Both EMPTY_FRONT and DUPLICATE are shown under the front field and
                            // turn on its error state. Any other error, such as EMPTY_BACK, falls
                            // through to the plain hint here.
                            ItemFormError.EMPTY_FRONT -> Res.string.editor_error_front
                            ItemFormError.DUPLICATE -> Res.string.editor_error_duplicate
                            else -> Res.string.editor_front_hint
                        },
                    ),
                )
            },
            isError = form.error == ItemFormError.EMPTY_FRONT || form.error == ItemFormError.DUPLICATE,
            singleLine = true,
        )
        // The back field shows an error only for EMPTY_BACK. Otherwise it shows its hint, so each
        // error appears under exactly one field.
        TextField(
            value = form.back,
            onValueChange = { onChange(form.withBack(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.editor_back)) },
            supportingText = {
                Text(stringResource(if (form.error == ItemFormError.EMPTY_BACK) Res.string.editor_error_back else Res.string.editor_back_hint))
            },
            isError = form.error == ItemFormError.EMPTY_BACK,
            singleLine = true,
        )
        // This field has no error state and is not single-line. Editing it goes through copy,
        // which leaves every other field, including error, unchanged.
        TextField(
            value = form.example,
            onValueChange = { onChange(form.copy(example = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.editor_example)) },
        )

        // The warning appears only when the caller passes a look-alike item, and it shows that
        // item's front and back.
        if (lookAlike != null) {
            val ext = MemoTheme.extendedColors
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = ext.sunContainer,
                contentColor = ext.onSunContainer,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Info, contentDescription = null, modifier = Modifier.size(20.dp))
                    Text(
                        text = stringResource(Res.string.editor_look_alike, lookAlike.front, lookAlike.back),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // The add-another option exists only while adding. When editing, the row is not composed
        // and the flag is not shown.
        if (form.isNew) {
            // Clicking anywhere on the row toggles the flag against its current value, while the
            // checkbox below sets the value it reports, so both paths produce the same copy.
            Row(
                modifier = Modifier.clickable { onChange(form.copy(addAnother = !form.addAnother)) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = form.addAnother, onCheckedChange = { onChange(form.copy(addAnother = it)) })
                Text(stringResource(Res.string.editor_add_another), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Rename a set. Inline validation. */
@Composable
fun RenameSetDialog(
    name: String,
    error: RenameSetResult?,
    onChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Focus goes to the name field as soon as the dialog opens, using the same guarded request as
    // the item editor.
    val focus = remember { FocusRequester() }
    // The Unit key runs this once each time the dialog enters composition, not again on later name
    // changes.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm) { Text(stringResource(Res.string.action_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        title = { Text(stringResource(Res.string.rename_title)) },
        text = {
            TextField(
                value = name,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                label = { Text(stringResource(Res.string.rename_title)) },
                supportingText = error?.let {
                    {
                        // When error is null, supportingText is null and no supporting line is
                        // drawn at all. DUPLICATE shows the duplicate message, and any other
                        // non-null result shows the empty-name message.
                        Text(
                            stringResource(
                                if (it == RenameSetResult.DUPLICATE) Res.string.rename_error_duplicate else Res.string.rename_error_empty,
                            ),
                        )
                    }
                },
                isError = error != null,
                singleLine = true,
            )
        },
    )
}

/** Delete a set; notes which set becomes active next, if any. */
@Composable
fun DeleteSetDialog(
    setTitle: String,
    itemCount: Int,
    nextActiveTitle: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button uses the theme's error colors to mark deleting as destructive, and the
    // icon uses the same error tint.
    val cs = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = cs.error, contentColor = cs.onError)) {
                Text(stringResource(Res.string.action_delete))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        icon = { Icon(Icons.Rounded.Delete, contentDescription = null, tint = cs.error) },
        title = { Text(stringResource(Res.string.delete_set_title, setTitle), textAlign = TextAlign.Center) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // In pluralStringResource, the first itemCount picks the plural form and the
                // second fills the number into the text, so a count of 1 and a count of 5 can read
                // differently.
                Text(stringResource(Res.string.delete_set_body, pluralStringResource(Res.plurals.items_count, itemCount, itemCount)))
                // The highlighted note appears only when the caller names a set that becomes
                // active next. A null title leaves just the body text.
                if (nextActiveTitle != null) {
                    Surface(shape = MaterialTheme.shapes.medium, color = cs.primaryContainer, contentColor = cs.onPrimaryContainer) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.Bolt, contentDescription = null, modifier = Modifier.size(20.dp))
                            Text(stringResource(Res.string.delete_set_active_note, nextActiveTitle), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
    )
}

/** Confirm resetting a set's progress (destructive). */
@Composable
fun ResetProgressDialog(
    setTitle: String,
    itemCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This follows the delete dialog's layout without the next-set note: error-colored
    // confirmation, a restart icon and an item-count body.
    val cs = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = cs.error, contentColor = cs.onError)) {
                // onConfirm is called directly, so any progress reset happens in the caller, which
                // also decides when to close the dialog.
                Text(stringResource(Res.string.action_reset))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        icon = { Icon(Icons.Rounded.RestartAlt, contentDescription = null, tint = cs.error) },
        title = { Text(stringResource(Res.string.reset_progress_title, setTitle), textAlign = TextAlign.Center) },
        text = {
            Text(
                stringResource(Res.string.reset_progress_body, pluralStringResource(Res.plurals.items_count, itemCount, itemCount)),
            )
        },
    )
}
