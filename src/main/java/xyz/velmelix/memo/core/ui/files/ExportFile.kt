package xyz.velmelix.memo.core.ui.files

/** A file to be exported: a suggested [fileName], its [mimeType] and [content] (text). */
data class ExportFile(val fileName: String, val mimeType: String, val content: String)
