/*
 * Builds a prompt for an external AI from the chosen studied and translation languages, topic,
 * CEFR level and count, copies it to the clipboard, and hands the AI's answer back. The dialog
 * keeps no settings of its own. Every edit passes a modified copy of GenerateWithAiState to
 * onChange, so the caller must store that copy and recompose with it, or the controls will not
 * move. The paste step appears only after the copy button sets copied, and it reads whatever text
 * is on the clipboard when pressed.
 */
package xyz.velmelix.memo.feature.adding.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.Slider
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.SpeechLanguages
import xyz.velmelix.memo.core.speech.ui.speechLanguageLabel
import xyz.velmelix.memo.feature.adding.domain.CefrLevel
import xyz.velmelix.memo.feature.adding.domain.SetGeneratorParams
import xyz.velmelix.memo.feature.adding.presentation.GenerateWithAiState
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.ai_choose
import xyz.velmelix.memo.resources.ai_copied
import xyz.velmelix.memo.resources.ai_copy
import xyz.velmelix.memo.resources.ai_count
import xyz.velmelix.memo.resources.ai_level
import xyz.velmelix.memo.resources.ai_note
import xyz.velmelix.memo.resources.ai_paste
import xyz.velmelix.memo.resources.ai_studied
import xyz.velmelix.memo.resources.ai_title
import xyz.velmelix.memo.resources.ai_topic
import xyz.velmelix.memo.resources.ai_translation
import xyz.velmelix.memo.resources.dismiss
import kotlin.math.roundToInt

// クリップボード経由で「AIに貼って例文を作ってもらう」ダイアログ。
// プロンプトは学習言語・分野・レベル・件数を埋め込んだテキストになる。
@Composable
fun GenerateWithAiDialog(
    state: GenerateWithAiState,
    onChange: (GenerateWithAiState) -> Unit,
    onPasteAnswer: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The same clipboard is used to write the prompt and later to read the answer, so the user is
    // expected to copy the AI's reply before pressing paste.
    val clipboard = LocalClipboardManager.current
    val cs = MaterialTheme.colorScheme

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = cs.surfaceContainerHigh,
        ) {
            // Scrolling keeps the lower buttons reachable when the dialog is taller than the
            // window.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    stringResource(Res.string.ai_title),
                    style = MaterialTheme.typography.headlineSmall,
                )

                Text(
                    stringResource(Res.string.ai_note),
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // 学習言語 / 訳の言語をそれぞれ選ぶ。
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each menu replaces only its own tag through copy, so every other field,
                    // including copied, carries over unchanged.
                    LanguageMenu(stringResource(Res.string.ai_studied), state.studiedTag) {
                        onChange(state.copy(studiedTag = it))
                    }
                    LanguageMenu(stringResource(Res.string.ai_translation), state.translationTag) {
                        onChange(state.copy(translationTag = it))
                    }
                }

                // Input is cut to its first 100 characters, so a longer paste keeps only the
                // start.
                OutlinedTextField(
                    value = state.topic,
                    onValueChange = { onChange(state.copy(topic = it.take(SetGeneratorParams.MAX_TOPIC_LENGTH))) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.ai_topic)) },
                    singleLine = true,
                )

                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(Res.string.ai_level), style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per CefrLevel entry, in declaration order, labelled with the
                        // enum name; the chip equal to state.level shows as selected.
                        CefrLevel.entries.forEach { level ->
                            FilterChip(
                                selected = level == state.level,
                                onClick = { onChange(state.copy(level = level)) },
                                label = { Text(level.name) },
                            )
                        }
                    }
                }

                Column {
                    // The label is formatted with the current count.
                    Text(
                        stringResource(Res.string.ai_count, state.count),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // A range of 20 to 150 with 12 steps gives 14 stops spaced 10 apart (20, 30, …
                    // 150). The handler still rounds to the nearest multiple of 10, so a float
                    // such as 69.99 becomes 70; 47f would become 4.7, then 5, then 50.
                    Slider(
                        value = state.count.toFloat(),
                        onValueChange = { onChange(state.copy(count = (it / 10).roundToInt() * 10)) },
                        valueRange = SetGeneratorParams.MIN_COUNT.toFloat()..SetGeneratorParams.MAX_COUNT.toFloat(),
                        steps = 12,
                    )
                }

                // コピーでプロンプトをクリップボードに入れ、コピー後は回答の貼り付けボタンを出す。
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Same callback as tapping outside the dialog or pressing back.
                    TextButton(onClick = onDismiss) { Text(stringResource(Res.string.dismiss)) }
                    // copied is set even when prompt() returns null and nothing is written to the
                    // clipboard; the button is clickable only while state.canCopy is true.
                    OutlinedButton(
                        onClick = {
                            state.prompt()?.let { clipboard.setText(AnnotatedString(it)) }
                            onChange(state.copy(copied = true))
                        },
                        enabled = state.canCopy,
                    ) { Text(stringResource(Res.string.ai_copy)) }
                }

                // Later edits keep copied as true through copy, so once shown, the paste section
                // stays visible until the caller resets it.
                if (state.copied) {
                    Text(
                        stringResource(Res.string.ai_copied),
                        color = cs.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A clipboard with no text yields an empty string, so onPasteAnswer always
                    // receives a non-null String.
                    Button(
                        onClick = { onPasteAnswer(clipboard.getText()?.text.orEmpty()) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(Res.string.ai_paste)) }
                }
            }
        }
    }
}

/**
 * A button shows the label and the current language's name, falling back to the choose text when
 * speechLanguageLabel gives null for the tag; pressing it opens a dropdown of every entry in
 * SpeechLanguages.
 */
@Composable
private fun LanguageMenu(label: String, tag: String?, onSelect: (String) -> Unit) {
    // The open flag is remembered inside each menu, so the two menus open and close independently
    // and the caller never sees it.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) {
            Text("$label: ${speechLanguageLabel(tag) ?: stringResource(Res.string.ai_choose)}")
            Icon(Icons.Rounded.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            // 言語一覧が長くてもメニューの高さを抑える。
            modifier = Modifier.heightIn(max = 360.dp),
        ) {
            // Selecting an item closes the menu first, then reports that language's tag, which the
            // caller writes into state.
            SpeechLanguages.forEach { language ->
                DropdownMenuItem(
                    text = { Text(stringResource(language.label)) },
                    onClick = {
                        open = false
                        onSelect(language.tag)
                    },
                )
            }
        }
    }
}
