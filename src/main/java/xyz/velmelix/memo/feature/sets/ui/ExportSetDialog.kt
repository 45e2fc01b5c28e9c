/*
 * Asks in which format a set is exported: JSON (read back by the import and the paste list) or
 * plain text lines.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.sets.domain.ExportFormat
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_cancel
import xyz.velmelix.memo.resources.export_json
import xyz.velmelix.memo.resources.export_title
import xyz.velmelix.memo.resources.export_txt
import xyz.velmelix.memo.resources.items_count

@Composable
fun ExportSetDialog(
    setTitle: String,
    itemCount: Int,
    onExport: (ExportFormat) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.export_title, setTitle)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(pluralStringResource(Res.plurals.items_count, itemCount, itemCount))
                OutlinedButton(onClick = { onExport(ExportFormat.JSON) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(Res.string.export_json))
                }
                OutlinedButton(onClick = { onExport(ExportFormat.TXT) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(Res.string.export_txt))
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
    )
}
