/*
 * The paste-list dialog in two steps. TEXT takes the pasted list; PREVIEW shows one row per parsed
 * line with its status, a checkbox, its type and an inline editor, above the target set (an
 * existing one or a new one), the delimiter and column swap of a plain list, the text's issues,
 * the counts, the learn-soon and language options and the Add button. Every change goes through
 * [PasteListActions]; the dialog only draws [PasteListState].
 */
package xyz.velmelix.memo.feature.adding.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.ui.speechLanguageLabel
import xyz.velmelix.memo.feature.adding.domain.Delimiter
import xyz.velmelix.memo.feature.adding.domain.ParseIssue
import xyz.velmelix.memo.feature.adding.domain.RowIssue
import xyz.velmelix.memo.feature.adding.domain.RowStatus
import xyz.velmelix.memo.feature.adding.domain.canInclude
import xyz.velmelix.memo.feature.adding.presentation.PasteListState
import xyz.velmelix.memo.feature.adding.presentation.PasteStep
import xyz.velmelix.memo.feature.adding.presentation.PasteTarget
import xyz.velmelix.memo.feature.adding.presentation.PreviewRow
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_add
import xyz.velmelix.memo.resources.action_cancel
import xyz.velmelix.memo.resources.action_save
import xyz.velmelix.memo.resources.cd_back
import xyz.velmelix.memo.resources.cd_edit
import xyz.velmelix.memo.resources.item_type_phrase
import xyz.velmelix.memo.resources.item_type_word
import xyz.velmelix.memo.resources.paste_apply_language
import xyz.velmelix.memo.resources.paste_back
import xyz.velmelix.memo.resources.paste_counts
import xyz.velmelix.memo.resources.paste_delimiter
import xyz.velmelix.memo.resources.paste_delimiter_auto
import xyz.velmelix.memo.resources.paste_example
import xyz.velmelix.memo.resources.paste_front
import xyz.velmelix.memo.resources.paste_hint
import xyz.velmelix.memo.resources.paste_issue_empty
import xyz.velmelix.memo.resources.paste_issue_line
import xyz.velmelix.memo.resources.paste_issue_long
import xyz.velmelix.memo.resources.paste_issue_pipe
import xyz.velmelix.memo.resources.paste_learn_soon
import xyz.velmelix.memo.resources.paste_new_set_name
import xyz.velmelix.memo.resources.paste_next
import xyz.velmelix.memo.resources.paste_select_all
import xyz.velmelix.memo.resources.paste_status_duplicate
import xyz.velmelix.memo.resources.paste_status_inbox
import xyz.velmelix.memo.resources.paste_status_merge
import xyz.velmelix.memo.resources.paste_status_move
import xyz.velmelix.memo.resources.paste_status_new
import xyz.velmelix.memo.resources.paste_status_other_set
import xyz.velmelix.memo.resources.paste_status_repeated
import xyz.velmelix.memo.resources.paste_swap
import xyz.velmelix.memo.resources.paste_target
import xyz.velmelix.memo.resources.paste_title
import xyz.velmelix.memo.resources.paste_too_many
import xyz.velmelix.memo.resources.sets_new
import xyz.velmelix.memo.training.LearningItemType

/** The longest cell a row takes without an issue, as ItemLineParser checks it. */
private const val MAX_CELL = 200

/**
 * Builds its own Surface inside a plain Dialog. A compact window gets the full screen. A wider one
 * gets 90% of the width and height, capped at 760 dp wide.
 */
@Composable
fun PasteListDialog(
    state: PasteListState,
    sets: List<PasteSetOption>,
    newSetTitleDefault: String,
    isCompactWindow: Boolean,
    actions: PasteListActions,
) {
    // The platform's default dialog width is turned off so that the Surface's own size modifiers
    // decide how wide the dialog is.
    Dialog(onDismissRequest = actions.onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            modifier = if (isCompactWindow) Modifier.fillMaxSize() else Modifier.widthIn(max = 760.dp).fillMaxWidth(0.9f).fillMaxHeight(0.9f),
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(Res.string.paste_title), style = MaterialTheme.typography.headlineSmall)
                // Every step other than TEXT shows the preview, so any new PasteStep value would
                // fall into the preview branch as well.
                if (state.step == PasteStep.TEXT) TextStep(state, actions) else PreviewStep(state, sets, newSetTitleDefault, actions)
            }
        }
    }
}

/**
 * The ColumnScope receiver lets the text field take weight(1f), so it fills the height between the
 * title and the buttons.
 */
@Composable
private fun ColumnScope.TextStep(state: PasteListState, actions: PasteListActions) {
    OutlinedTextField(
        value = state.text,
        onValueChange = actions.onTextChange,
        placeholder = { Text(stringResource(Res.string.paste_hint)) },
        modifier = Modifier.fillMaxWidth().weight(1f),
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        TextButton(onClick = actions.onDismiss) { Text(stringResource(Res.string.action_cancel)) }
        // Next stays disabled while the text is empty or whitespace only. Parsing is left to
        // whatever onNext does.
        Button(onClick = actions.onNext, enabled = state.text.isNotBlank()) { Text(stringResource(Res.string.paste_next)) }
    }
}

@Composable
private fun ColumnScope.PreviewStep(
    state: PasteListState,
    sets: List<PasteSetOption>,
    newSetTitleDefault: String,
    actions: PasteListActions,
) {
    // The delimiter menu and the swap button appear only while canChooseDelimiter is true, because
    // both apply only to a plain list.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(Res.string.paste_target))
        TargetMenu(state.target, sets, newSetTitleDefault, actions.onTarget)
        if (state.canChooseDelimiter) {
            DelimiterMenu(state.delimiter, actions.onDelimiter)
            IconButton(onClick = actions.onSwap) { Icon(Icons.Rounded.SwapHoriz, contentDescription = stringResource(Res.string.paste_swap)) }
        }
    }
    // The target is copied into a local val so that the is-check below can smart cast it to NewSet
    // and read its name.
    val target = state.target
    if (target is PasteTarget.NewSet) {
        // Each keystroke replaces the target with a new NewSet that holds the edited name. The
        // name therefore lives in the state, not in the field.
        OutlinedTextField(
            value = target.name,
            onValueChange = { actions.onTarget(PasteTarget.NewSet(it)) },
            label = { Text(stringResource(Res.string.paste_new_set_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // A Rejected issue that has a line number is formatted with that number and the parser's
    // message. Without a line number the message is shown as it stands. TooManyLines shows its
    // line count. All issues use the error colour.
    state.issues.forEach { issue ->
        Text(
            when (issue) {
                is ParseIssue.Rejected -> issue.line?.let { stringResource(Res.string.paste_issue_line, it, issue.message) } ?: issue.message
                is ParseIssue.TooManyLines -> stringResource(Res.string.paste_too_many, issue.count)
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Select-all looks only at rows whose status allows inclusion. The box is checked when there
    // is at least one such row and all of them are included. It is disabled when there are none,
    // and the isNotEmpty test keeps it from showing as checked in that case, since all() on an
    // empty list is true.
    val includable = state.rows.filter { it.status.canInclude }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = includable.isNotEmpty() && includable.all { it.included },
            onCheckedChange = actions.onIncludeAll,
            enabled = includable.isNotEmpty(),
        )
        Text(stringResource(Res.string.paste_select_all))
    }
    // Holds the index of the row open in the inline editor, or null. It is keyed on rows.size, so
    // a new parse with a different row count closes the editor instead of leaving it on a row that
    // has moved. A new parse with the same count keeps it open.
    var editing by remember(state.rows.size) { mutableStateOf<Int?>(null) }
    LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A row's position in state.rows is the only key handed back to onEdit, onToggle and
        // onToggleType, so these calls depend on the list order staying the same.
        itemsIndexed(state.rows) { index, row ->
            if (editing == index) {
                // Saving sends the three edited fields for this index and closes the editor.
                // Cancel closes it and sends nothing.
                RowEditor(row, onSave = { f, b, e -> actions.onEdit(index, f, b, e); editing = null }, onCancel = { editing = null })
            } else {
                PreviewRowLine(row, onToggle = { actions.onToggle(index) }, onType = { actions.onToggleType(index) }, onEdit = { editing = index })
            }
        }
    }
    val counts = state.counts
    // The five counts are passed by position as new, merged, moved, inbox and skipped. Their order
    // must match the placeholders in the string resource.
    Text(
        stringResource(Res.string.paste_counts, counts.new, counts.merged, counts.moved, counts.inbox, counts.skipped),
        style = MaterialTheme.typography.bodyMedium,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = state.learnSoon, onCheckedChange = actions.onLearnSoon)
        Text(stringResource(Res.string.paste_learn_soon))
    }
    val suggested = state.suggestedLanguage
    // The apply-language option appears only when the text suggests a language and the target has
    // none. The label falls back to the raw language code when speechLanguageLabel returns null
    // for it.
    if (suggested != null && state.targetLanguage == null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = state.applyLanguage, onCheckedChange = actions.onApplyLanguage)
            Text(stringResource(Res.string.paste_apply_language, speechLanguageLabel(suggested) ?: suggested))
        }
    }
    // Back calls onBack, Cancel calls onDismiss, and Add stays disabled until canAdd is true.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        TextButton(onClick = actions.onBack) { Text(stringResource(Res.string.cd_back)) }
        TextButton(onClick = actions.onDismiss) { Text(stringResource(Res.string.action_cancel)) }
        Button(onClick = actions.onAdd, enabled = state.canAdd) { Text(stringResource(Res.string.action_add)) }
    }
}

@Composable
private fun PreviewRowLine(row: PreviewRow, onToggle: () -> Unit, onType: () -> Unit, onEdit: () -> Unit) {
    val parsed = row.row
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The box shows as checked only when the row is included and its status allows inclusion.
        // A forbidden row therefore never looks ticked, even if its included flag is still set.
        // The new checked value is ignored, and only a toggle of this row is requested.
        Checkbox(checked = row.included && row.status.canInclude, onCheckedChange = { onToggle() }, enabled = row.status.canInclude)
        Column(Modifier.weight(1f)) {
            // listOfNotNull drops a missing back, so an Inbox row shows only its front, with no
            // dash.
            Text(listOfNotNull(parsed.front, parsed.back).joinToString(" — "), style = MaterialTheme.typography.bodyLarge)
            parsed.example?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Issue statuses are drawn in the error colour and every other status in the primary
            // colour.
            Text(
                statusText(row.status),
                style = MaterialTheme.typography.labelSmall,
                color = if (row.status is RowStatus.Issue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
        // The chip shows the row's current type. A tap asks the caller to flip that type for this
        // row only.
        AssistChip(
            onClick = onType,
            label = { Text(stringResource(if (parsed.type == LearningItemType.WORD) Res.string.item_type_word else Res.string.item_type_phrase)) },
        )
        IconButton(onClick = onEdit) { Icon(Icons.Rounded.Edit, contentDescription = stringResource(Res.string.cd_edit)) }
    }
}

@Composable
private fun RowEditor(row: PreviewRow, onSave: (String, String?, String?) -> Unit, onCancel: () -> Unit) {
    // The fields take their starting values from the row once, when the editor is composed, and
    // later changes to the row do not reset them. A missing back or example starts as an empty
    // string, so onSave always receives strings, never null, and the caller decides what an empty
    // field means.
    var front by remember { mutableStateOf(row.row.front) }
    var back by remember { mutableStateOf(row.row.back.orEmpty()) }
    var example by remember { mutableStateOf(row.row.example.orEmpty()) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(front, { front = it }, label = { Text(stringResource(Res.string.paste_front)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(back, { back = it }, label = { Text(stringResource(Res.string.paste_back)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(example, { example = it }, label = { Text(stringResource(Res.string.paste_example)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TextButton(onClick = onCancel) { Text(stringResource(Res.string.action_cancel)) }
            Button(onClick = { onSave(front, back, example) }) { Text(stringResource(Res.string.action_save)) }
        }
    }
}

/**
 * Each status is mapped to its label. MergeTranslations puts the merged item's back into its text,
 * and RepeatedInPaste puts in the line number of the row's first occurrence.
 */
@Composable
private fun statusText(status: RowStatus): String = when (status) {
    RowStatus.New -> stringResource(Res.string.paste_status_new)
    is RowStatus.Duplicate -> stringResource(Res.string.paste_status_duplicate)
    is RowStatus.MergeTranslations -> stringResource(Res.string.paste_status_merge, status.merged.back)
    is RowStatus.MoveFromSet -> stringResource(Res.string.paste_status_move)
    is RowStatus.InOtherSet -> stringResource(Res.string.paste_status_other_set)
    is RowStatus.RepeatedInPaste -> stringResource(Res.string.paste_status_repeated, status.firstLineNo)
    RowStatus.ToInbox -> stringResource(Res.string.paste_status_inbox)
    is RowStatus.Issue -> when (status.issue) {
        RowIssue.CONTAINS_PIPE -> stringResource(Res.string.paste_issue_pipe)
        // The number in the message comes from the local MAX_CELL. The TOO_LONG issue itself is
        // set elsewhere, so the two limits agree only while they are kept in step.
        RowIssue.TOO_LONG -> stringResource(Res.string.paste_issue_long, MAX_CELL)
        RowIssue.EMPTY_FRONT -> stringResource(Res.string.paste_issue_empty)
    }
}

@Composable
private fun TargetMenu(target: PasteTarget, sets: List<PasteSetOption>, newSetTitleDefault: String, onTarget: (PasteTarget) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // An Existing target is labelled with the title of the set whose id matches. If no set in the
    // list matches, the raw setId is shown instead.
    val label = when (target) {
        is PasteTarget.Existing -> sets.firstOrNull { it.id == target.setId }?.title ?: target.setId
        is PasteTarget.NewSet -> stringResource(Res.string.sets_new)
    }
    Box {
        OutlinedButton(onClick = { open = true }) {
            Text(label)
            Icon(Icons.Rounded.ArrowDropDown, contentDescription = null)
        }
        // Each entry closes the menu before it reports its choice. Picking an existing set always
        // sends a new Existing target, even when that set is already the target.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            sets.forEach { set ->
                DropdownMenuItem(text = { Text(set.title) }, onClick = { open = false; onTarget(PasteTarget.Existing(set.id)) })
            }
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.sets_new)) },
                onClick = { open = false; if (target !is PasteTarget.NewSet) onTarget(PasteTarget.NewSet(newSetTitleDefault)) },
            )
        }
    }
}

@Composable
private fun DelimiterMenu(delimiter: Delimiter?, onDelimiter: (Delimiter?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The auto label is read once, outside label(), because stringResource is composable and
    // cannot be called from a plain local function.
    val auto = stringResource(Res.string.paste_delimiter_auto)
    // Null means automatic detection. TAB is shown as the word Tab, because the character itself
    // would be invisible. Every other delimiter shows its token in quotes.
    fun label(d: Delimiter?): String = when (d) {
        null -> auto
        Delimiter.TAB -> "Tab"
        else -> "“${d.token}”"
    }
    Box {
        OutlinedButton(onClick = { open = true }) {
            Text("${stringResource(Res.string.paste_delimiter)}: ${label(delimiter)}")
            Icon(Icons.Rounded.ArrowDropDown, contentDescription = null)
        }
        // Null comes first as the Auto entry, followed by every Delimiter in declaration order.
        // Picking any entry calls onDelimiter, even when it is the current one.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            (listOf(null) + Delimiter.entries).forEach { d ->
                DropdownMenuItem(text = { Text(label(d)) }, onClick = { open = false; onDelimiter(d) })
            }
        }
    }
}
