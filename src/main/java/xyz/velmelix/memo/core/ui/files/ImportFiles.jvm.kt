/*
 * Provides the desktop AWT side of file import: a native load dialog that lists only text and JSON
 * files, and a drag-and-drop modifier. The picker returns a lambda that opens the modal dialog and
 * passes the chosen absolute path on. The drop target reports hover changes and prefers the first
 * dropped regular file, falling back to text. Handlers are read through updated state, so the
 * remembered objects never call stale callbacks.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package xyz.velmelix.memo.core.ui.files

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import java.awt.FileDialog
import java.awt.Frame
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.io.FilenameFilter

/**
 * Each entry is matched case-insensitively against the end of the file name, so "Notes.TXT" passes
 * the dialog filter.
 */
private val ImportExtensions = listOf(".txt", ".json")

val isFileDropSupported: Boolean = true

@Composable
fun rememberImportFilePicker(title: String,
                                    onPicked: (String) -> Unit): (() -> Unit)? {
    val currentOnPicked by rememberUpdatedState(onPicked)
    // Keyed on title only; a new onPicked does not rebuild the lambda because it is read through
    // currentOnPicked.
    return remember(title) {
        {
            val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
            dialog.isMultipleMode = false
            dialog.filenameFilter = FilenameFilter { _, name ->
                ImportExtensions.any { name.endsWith(it, ignoreCase = true) }
            }
            // Showing a LOAD dialog blocks until the user closes it; file stays null on cancel, so
            // onPicked is not called.
            dialog.isVisible = true
            dialog.file?.let { file -> currentOnPicked(File(dialog.directory, file).absolutePath) }
        }
    }
}

@Composable
fun Modifier.importFileDropTarget(
    onHoverChange: (Boolean) -> Unit,
    onDropped: (String) -> Unit,
    onTextDropped: ((String) -> Unit)?,
): Modifier {
    val currentOnHoverChange by rememberUpdatedState(onHoverChange)
    val currentOnDropped by rememberUpdatedState(onDropped)
    val currentOnTextDropped by rememberUpdatedState(onTextDropped)
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                currentOnHoverChange(true)
            }

            override fun onExited(event: DragAndDropEvent) {
                currentOnHoverChange(false)
            }

            override fun onEnded(event: DragAndDropEvent) {
                currentOnHoverChange(false)
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                currentOnHoverChange(false)
                // Only the first regular file is used; returning true marks the drop consumed and
                // skips the text fallback.
                event.droppedFiles().firstOrNull()?.absolutePath?.let {
                    currentOnDropped(it)
                    return true
                }
                if (currentOnTextDropped != null) {
                    event.droppedText()?.let {
                        currentOnTextDropped?.invoke(it)
                        return true
                    }
                }
                // Reached when neither a regular file nor non-blank text could be read.
                return false
            }
        }
    }
    // Accept file lists always; plain text only when a text handler is set.
    return dragAndDropTarget(shouldStartDragAndDrop = { event ->
        event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || (currentOnTextDropped != null && event.awtTransferable.isDataFlavorSupported(
            DataFlavor.stringFlavor
        ))
    }, target = target)
}

private fun DragAndDropEvent.droppedFiles(): List<File> {
    @Suppress("UNCHECKED_CAST")
    val data = runCatching {
        awtTransferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<Any?>
    }.getOrNull() ?: emptyList()
    return data.filterIsInstance<File>().filter(File::isFile)
}

/**
 * Returns null when reading fails, the data is not a String, or the text is blank, such as "  ".
 */
private fun DragAndDropEvent.droppedText(): String? =
    runCatching { awtTransferable.getTransferData(DataFlavor.stringFlavor) as? String }.getOrNull()
        ?.takeIf(String::isNotBlank)
