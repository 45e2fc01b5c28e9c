/*
 * Reports export outcomes to the caller: Saved with a destination, Cancelled, or Failed with a
 * reason.
 */
package xyz.velmelix.memo.core.ui.files

/** Outcome of exporting a file: saved to a destination, cancelled, or failed. */
sealed interface ExportResult {
    data class Saved(val where: String) : ExportResult
    data object Cancelled : ExportResult
    data class Failed(val reason: String) : ExportResult
}
