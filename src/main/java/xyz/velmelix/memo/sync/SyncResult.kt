package xyz.velmelix.memo.sync

/** Outcome of a sync pass. */
data class SyncResult(
    val pulled: Int,
    val pushed: Int,
    val needsUpdate: Boolean = false,
)
