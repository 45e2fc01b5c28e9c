/*
 * Builds the import dialog for the dashboard and the drop visuals that go with it. ImportDialog
 * draws every field and button but keeps no state of its own: the path and set name come from the
 * caller, and each edit or click goes back through a callback. The platform flag
 * isFileDropSupported and whether onChooseFile is given decide the path input: a picker button
 * alone, or a drop zone plus a free text field. ImportDropZone holds only a local hover flag,
 * which importFileDropTarget sets. ImportDropOverlay draws a full-area drop hint with no input
 * handling.
 */
package xyz.velmelix.memo.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.ui.files.importFileDropTarget
import xyz.velmelix.memo.core.ui.files.isFileDropSupported
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_cancel
import xyz.velmelix.memo.resources.action_import
import xyz.velmelix.memo.resources.action_load_demo
import xyz.velmelix.memo.resources.ai_paste_button
import xyz.velmelix.memo.resources.generate_ai_button
import xyz.velmelix.memo.resources.import_body
import xyz.velmelix.memo.resources.import_drop_choose
import xyz.velmelix.memo.resources.import_drop_hint
import xyz.velmelix.memo.resources.import_drop_overlay
import xyz.velmelix.memo.resources.import_path_label
import xyz.velmelix.memo.resources.import_set_hint
import xyz.velmelix.memo.resources.import_set_name_label
import xyz.velmelix.memo.resources.import_title

/**
 * Stateless import dialog in which the caller owns path and setName and must feed each
 * onPathChange or onSetNameChange value back in, or the fields will not update; Import asks
 * onImport whether the trimmed path ends in .json.
 */
@Composable
fun ImportDialog(
    path: String,
    onPathChange: (String) -> Unit,
    setName: String,
    onSetNameChange: (String) -> Unit,
    currentSetName: String,
    onChooseFile: (() -> Unit)?,
    onImport: (isPackage: Boolean) -> Unit,
    onLoadDemo: () -> Unit,
    onPasteList: () -> Unit,
    onGenerateWithAi: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the trimmed path decides whether Import is enabled and what it passes to onImport; for
    // example "  deck.JSON " trims to "deck.JSON", ignoreCase matches, so onImport(true) is
    // called, while a path of only spaces leaves the button disabled.
    val trimmed = path.trim()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onImport(trimmed.endsWith(".json", ignoreCase = true)) },
                enabled = trimmed.isNotEmpty(),
            ) { Text(stringResource(Res.string.action_import)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        icon = { Icon(Icons.Rounded.FileOpen, contentDescription = null) },
        title = { Text(stringResource(Res.string.import_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedButton(onClick = onPasteList, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(Res.string.ai_paste_button))
                }
                OutlinedButton(onClick = onGenerateWithAi, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(Res.string.generate_ai_button))
                }
                Text(stringResource(Res.string.import_body), style = MaterialTheme.typography.bodyMedium)
                // In this branch no path text field is drawn, so the path can only change through
                // whatever onChooseFile leads to, and it is shown read-only below.
                if (!isFileDropSupported && onChooseFile != null) {
                    // No file drop support: the OS picker is the route.
                    ChooseFileButton(onChooseFile, Modifier.fillMaxWidth())
                    // The label is the text after the last '/', so "/home/u/words.csv" shows
                    // "words.csv"; a path with no '/' is shown whole, and backslashes are not
                    // split.
                    if (trimmed.isNotEmpty()) {
                        Text(
                            trimmed.substringAfterLast('/'),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                } else {
                    // This branch is used whenever drops are supported, and also when onChooseFile
                    // is null on either kind of platform; without onChooseFile there is no drop
                    // zone, only the text field.
                    if (onChooseFile != null) {
                        ImportDropZone(onChooseFile, onPathChange)
                    }
                    // The field is bound to the untrimmed path, so typed spaces stay visible, and
                    // a dropped file reaches it through the same onPathChange.
                    OutlinedTextField(
                        value = path,
                        onValueChange = onPathChange,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text(stringResource(Res.string.import_path_label)) },
                    )
                }
                // The hint is formatted with currentSetName as its argument, so it reflects the
                // caller's current set on each recomposition.
                OutlinedTextField(
                    value = setName,
                    onValueChange = onSetNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(Res.string.import_set_name_label)) },
                    supportingText = { Text(stringResource(Res.string.import_set_hint, currentSetName)) },
                )
                // Loading the demo is left wholly to onLoadDemo and does not depend on the path or
                // set name.
                TextButton(onClick = onLoadDemo) { Text(stringResource(Res.string.action_load_demo)) }
            }
        },
    )
}

// Drop target for file import. While a file hovers, the container switches from
// `surfaceContainerLow` to `primaryContainer` with a `primary` border; a dropped file's path
// goes to `onFileDropped`, and the "Choose file" button calls `onChooseFile`.
@Composable
private fun ImportDropZone(onChooseFile: () -> Unit, onFileDropped: (String) -> Unit) {
    // The hover flag lives only in this composable and is kept across recompositions by remember;
    // importFileDropTarget is its only writer.
    var hovering by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.large
    // clip comes before background so the fill follows the rounded shape, and the border uses the
    // same shape so its outline matches.
    val containerModifier = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(if (hovering) colors.primaryContainer else colors.surfaceContainerLow)
        .border(
            width = 2.dp,
            color = if (hovering) colors.primary else colors.outlineVariant,
            shape = shape,
        )
    // The drop target is applied before padding, so the whole bordered area, padding included,
    // receives hovers and drops.
    Column(
        modifier = containerModifier
            .importFileDropTarget(onHoverChange = { hovering = it }, onDropped = onFileDropped, onTextDropped = null)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Rounded.UploadFile,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = colors.primary,
        )
        // The hint colour changes with the container colour so the text keeps contrast against
        // primaryContainer while a file hovers.
        Text(
            stringResource(Res.string.import_drop_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = if (hovering) colors.onPrimaryContainer else colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Called without a modifier, so the button keeps its natural width and sits centred by the
        // column alignment.
        ChooseFileButton(onChooseFile)
    }
}

/**
 * Shared by both picker routes so the dialog and the drop zone show the same label.
 */
@Composable
private fun ChooseFileButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick = onClick, modifier = modifier) {
        Text(stringResource(Res.string.import_drop_choose))
    }
}

/**
 * Drop overlay: a translucent scrim veils the area while a tinted, bordered card
 * announces the drop. Purely visual.
 */
@Composable
fun ImportDropOverlay(modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.extraLarge
    // The outer box dims what lies beneath with a scrim at alpha 0.32 and insets the card by 24dp
    // on every side.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.scrim.copy(alpha = 0.32f))
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card fills the inset area at alpha 0.94, so very little shows through it, and
        // CenterVertically in spacedBy keeps the icon and text together, 12dp apart, in the
        // vertical middle.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape)
                .background(colors.primaryContainer.copy(alpha = 0.94f))
                .border(width = 3.dp, color = colors.primary, shape = shape),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Rounded.UploadFile,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = colors.primary,
            )
            Text(
                stringResource(Res.string.import_drop_overlay),
                style = MaterialTheme.typography.headlineSmall,
                color = colors.onPrimaryContainer,
                textAlign = TextAlign.Center,
            )
        }
    }
}
