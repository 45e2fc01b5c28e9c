/*
 * Composables for quick one-line entry: a text field that submits on Enter, a bottom sheet that
 * hosts it, and an inbox banner. None of them holds data. QuickAddField draws a QuickAddState and
 * sends each user event to a QuickAddActions callback, so the caller owns the text, hint and
 * recent list and must pass updated state back. QuickAddSheet places the field in a
 * ModalBottomSheet and shares a FocusRequester with it, so it can focus the field after a short
 * delay. InboxBanner shows a count with a fill action and composes nothing when the count is not
 * positive.
 */
package xyz.velmelix.memo.feature.adding.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.feature.adding.domain.RowIssue
import xyz.velmelix.memo.feature.adding.presentation.QuickAddChip
import xyz.velmelix.memo.feature.adding.presentation.QuickAddHint
import xyz.velmelix.memo.feature.adding.presentation.QuickAddState
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_fill
import xyz.velmelix.memo.resources.action_undo
import xyz.velmelix.memo.resources.inbox_banner
import xyz.velmelix.memo.resources.paste_issue_empty
import xyz.velmelix.memo.resources.paste_issue_long
import xyz.velmelix.memo.resources.paste_issue_pipe
import xyz.velmelix.memo.resources.quick_add_already
import xyz.velmelix.memo.resources.quick_add_hint
import xyz.velmelix.memo.resources.quick_add_inbox_chip
import xyz.velmelix.memo.resources.quick_add_merge
import xyz.velmelix.memo.resources.quick_add_more_fields
import xyz.velmelix.memo.resources.quick_add_other_set
import xyz.velmelix.memo.resources.quick_add_placeholder
import xyz.velmelix.memo.resources.quick_add_title

/** Задержка перед фокусом в листе. */
private const val SHEET_FOCUS_DELAY_MILLIS = 150L

// Быстрый ввод: переиспользуемое поле «одна строка → Enter», банер входящих и шторка.

/**
 * Поле быстрого ввода: строка, под ней лента недавних добавлений (с Undo) либо hint с действием.
 * Enter коммитит (KeyboardActions + аппаратная клавиша). UI — только [QuickAddState] и
 * колбэки [actions]. Фокус снаружи — через [focusRequester].
 */
@Composable
fun QuickAddField(
    state: QuickAddState,
    actions: QuickAddActions,
    setTitle: (String) -> String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // The color scheme is read once and reused for the error and neutral hint texts below.
    val cs = MaterialTheme.colorScheme
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The field is controlled. Its value is always state.text, so typed characters appear only
        // after onTextChange leads the caller to supply a new state. It shows the error look
        // whenever any hint is present, including the plain Issue cases.
        OutlinedTextField(
            value = state.text,
            onValueChange = actions.onTextChange,
            singleLine = true,
            isError = state.hint != null,
            placeholder = { Text(stringResource(Res.string.quick_add_placeholder)) },
            leadingIcon = { Icon(imageVector = Icons.Rounded.Add, contentDescription = null) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
                    // Only KeyDown submits, so the KeyUp of the same press cannot submit a second
                    // time. Enter and NumPadEnter are treated the same way.
                    if (isEnter && event.type == KeyEventType.KeyDown) {
                        // Returning true consumes the key event, so the single-line field never
                        // handles the Enter itself.
                        actions.onSubmit()
                        true
                    } else {
                        // All other keys, and the KeyUp of Enter, return false and go on to the
                        // text field as usual.
                        false
                    }
                },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { actions.onSubmit() }),
        )

        // Hint под полем: цветом ошибки, при возможности — с действием.
        when (val hint = state.hint) {
            is QuickAddHint.AlreadyInSet -> Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight and fill = false, the text may shrink and wrap but does not take the
                // whole row. This keeps room for the merge button next to it.
                Text(
                    stringResource(Res.string.quick_add_already, hint.front),
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.error,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The merge action is offered only when the hint says merging is possible.
                // Otherwise only the message shows.
                if (hint.canMerge) {
                    TextButton(onClick = actions.onMerge) { Text(stringResource(Res.string.quick_add_merge)) }
                }
            }
            is QuickAddHint.InOtherSet -> Text(
                stringResource(Res.string.quick_add_other_set, setTitle(hint.setId)),
                style = MaterialTheme.typography.bodySmall,
                color = cs.error,
            )
            is QuickAddHint.Issue -> Text(
                when (hint.issue) {
                    // The when over RowIssue has no else branch, so adding a new RowIssue value
                    // stops compiling until it gets a message here. The InOtherSet branch above
                    // turns setId into a visible name through the caller's setTitle.
                    RowIssue.CONTAINS_PIPE -> stringResource(Res.string.paste_issue_pipe)
                    // The length shown in this message is the literal 200 passed here as the
                    // format argument. It is not read from RowIssue or from the hint.
                    RowIssue.TOO_LONG -> stringResource(Res.string.paste_issue_long, 200)
                    RowIssue.EMPTY_FRONT -> stringResource(Res.string.paste_issue_empty)
                },
                style = MaterialTheme.typography.bodySmall,
                color = cs.error,
            )
            // With no hint, the general help text appears only while the recent list is empty.
            // Once chips exist, the chip strip below takes its place. When a hint is present, the
            // strip can still show under it.
            null -> if (state.recent.isEmpty()) {
                Text(
                    stringResource(Res.string.quick_add_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                )
            }
        }

        // Лента недавних добавлений: тап по чипу отменяет добавление.
        if (state.recent.isNotEmpty()) {
            // The undo label is resolved once, outside the loop, and used as the close icon's
            // content description on every chip.
            val undoLabel = stringResource(Res.string.action_undo)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Chips appear in the order of state.recent. Tapping a chip anywhere, not only its
                // close icon, calls onUndo with that chip, and the caller decides what undo does
                // to the list.
                state.recent.forEach { chip ->
                    InputChip(
                        selected = false,
                        onClick = { actions.onUndo(chip) },
                        label = {
                            Text(
                                if (chip.toInbox) {
                                    // Chips marked toInbox have their label wrapped in the
                                    // inbox-chip string. Other chips show chip.label as it is.
                                    stringResource(Res.string.quick_add_inbox_chip, chip.label)
                                } else {
                                    chip.label
                                },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            )
                        },
                        trailingIcon = {
                            Icon(
                                imageVector = Icons.Rounded.Close,
                                contentDescription = undoLabel,
                                modifier = Modifier.size(InputChipDefaults.IconSize),
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Шторка быстрого ввода. Сама не владеет состоянием: его передаёт вызывающий.
 * При открытии фокус уходит в строку через [SHEET_FOCUS_DELAY_MILLIS].
 * [onMoreFields] / [onDismiss] — команды наверх: открыть форму полей или закрыть.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickAddSheet(
    state: QuickAddState,
    actions: QuickAddActions,
    setTitle: (String) -> String,
    onMoreFields: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The requester is remembered so the same instance survives recomposition. It is given both to
    // the field and to the focus effect below.
    val focusRequester = remember { FocusRequester() }
    // onDismissRequest only reports the dismiss. The sheet leaves the screen only when the caller
    // stops composing QuickAddSheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(Res.string.quick_add_title),
                style = MaterialTheme.typography.titleLarge,
            )
            // State and actions pass straight through, so the sheet shows exactly what the
            // caller's QuickAddState holds.
            QuickAddField(
                state = state,
                actions = actions,
                setTitle = setTitle,
                focusRequester = focusRequester,
            )
            // onMoreFields is only forwarded. The sheet does not close itself, so the caller must
            // handle both steps.
            TextButton(onClick = onMoreFields) { Text(stringResource(Res.string.quick_add_more_fields)) }
        }
    }

    // Фокус с задержкой; runCatching — requester может ещё не быть привязан к ноде
    // в момент первого запуска эффекта.
    LaunchedEffect(Unit) {
        // The Unit key means the effect runs once each time the sheet enters composition, not on
        // state changes. If the sheet leaves composition during the delay, the coroutine is
        // cancelled and no focus request is made.
        delay(SHEET_FOCUS_DELAY_MILLIS)
        // Any failure is discarded and there is no retry, so the field then simply stays
        // unfocused.
        runCatching { focusRequester.requestFocus() }
    }
}

/**
 * Банер с числом [count] и кнопкой «Заполнить» ([onFill]). Скрыт, когда count <= 0.
 */
@Composable
fun InboxBanner(
    count: Int,
    onFill: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A zero or negative count returns before anything is composed. The modifier is then never
    // applied, and the banner takes no space.
    if (count <= 0) return

    // The card's container and content colors come from the theme's extended colors, not the
    // Material color scheme.
    val sun = MemoTheme.extendedColors
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = sun.sunContainer,
            contentColor = sun.onSunContainer,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = Icons.Rounded.Inbox, contentDescription = null)
            // count is passed twice: first to choose the plural form, then as the format argument
            // shown in the text. The weight makes the text fill the space between the icon and the
            // button.
            Text(
                pluralStringResource(Res.plurals.inbox_banner, count, count),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            )
            // onFill is called directly, and the banner does not hide itself. It disappears only
            // when the caller passes a count of zero or less.
            FilledTonalButton(onClick = onFill) { Text(stringResource(Res.string.action_fill)) }
        }
    }
}
