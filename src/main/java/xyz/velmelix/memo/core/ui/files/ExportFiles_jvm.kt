/*
 * Exports files on desktop through a remembered callback that opens an AWT save dialog, writes the
 * text to the chosen path and reports an ExportResult.
 */
package xyz.velmelix.memo.core.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

@Composable
fun rememberFileExporter(onResult: (ExportResult) -> Unit): (ExportFile) -> Unit {
    // Lets the remembered lambda call the latest onResult without being recreated.
    val currentOnResult by rememberUpdatedState(onResult)
    return remember {
        { file: ExportFile ->
            val dialog = FileDialog(null as Frame?, file.fileName, FileDialog.SAVE)
            dialog.file = file.fileName
            // The modal dialog blocks here until the user confirms or cancels.
            dialog.isVisible = true

            // file is null after a cancel.
            val name = dialog.file
            val result: ExportResult = if (name == null) {
                ExportResult.Cancelled
            } else {
                val ext = file.fileName.substringAfterLast('.', "")
                // Restores the suggested extension when the typed name has no dot: suggested
                // notes.csv and typed backup gives backup.csv.
                val finalName =
                    if (ext.isNotEmpty() && '.' !in name) "$name.$ext" else name
                val target = File(dialog.directory, finalName)
                // A write error becomes Failed with the exception message, or an empty reason if
                // the exception has none.
                runCatching { target.writeText(file.content) }
                    .fold(
                        onSuccess = { ExportResult.Saved(target.absolutePath) },
                        onFailure = { ExportResult.Failed(it.message.orEmpty()) },
                    )
            }
            currentOnResult(result)
        }
    }
}
