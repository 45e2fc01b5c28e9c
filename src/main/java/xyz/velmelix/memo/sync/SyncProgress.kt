package xyz.velmelix.memo.sync

/** Progress of a transfer: [done] out of [total]. */
data class SyncProgress(val done: Int, val total: Int)
