/*
 * Turns a picked file path into a readable set name.
 */
package xyz.velmelix.memo.feature.dashboard.presentation

/**
 * A set name derived from the picked file: the file name without its extension,
 * underscores turned into spaces, whitespace collapsed.
 */
fun setNameFromFile(path: String): String {
    val fileName = path.trim().substringAfterLast('/').substringAfterLast('\\')
    // A name like ".hidden" has an empty base, so it keeps the whole file name.
    val base = fileName.substringBeforeLast('.').ifEmpty { fileName }
    return base
        .replace('_', ' ')
        .replace(Regex("\\s+"), " ")
        .trim()
}
