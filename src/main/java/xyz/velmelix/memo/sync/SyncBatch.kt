/*
 * Carries one device's changes under a sequence number, the unit exchanged during sync.
 */
package xyz.velmelix.memo.sync

import xyz.velmelix.memo.sync.model.SyncChanges

// 1 バッチ = 1 端末の 1 つの差分。
data class SyncBatch(
  val deviceId: String,
  val seq: Long,
  val changes: SyncChanges,
) {
  companion object {
    const val FORMAT_VERSION = 1
  }
}
