/*
 * Splits return state across two stores: the per-set return record goes to the synced store as
 * encoded text, while the notice marker and debug value go to the local store.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.training.learning.returning.ReturnRecord
import xyz.velmelix.memo.training.learning.returning.ReturnStore

/**
 * [ReturnStore] の実装。
 *
 * 復帰記録は `learning.return.<setId>` として [synced] に保存し、`learning.` プレフィックスにより
 * [SyncedSettings] 経由で同期対象になる。
 *
 * `return_notice_seen.<setId>`（[markNoticeSeen] が書き込むキー）とデバッグ用の
 * `debug.return_simulated_since` は [local] に保存するローカル限定のキー。
 */
class ReturnSettingsStore(
  private val synced: AppSettingsStore,
  private val local: AppSettingsStore,
) : ReturnStore {
  override fun load(setId: String): ReturnRecord? =
    decodeReturnRecord(synced.getString(recordKey(setId)))

  override fun save(setId: String, record: ReturnRecord?) {
    // A null record is encoded as an empty string, which load decodes back to null, so clearing a
    // record never deletes the key.
    synced.putString(recordKey(setId), encodeReturnRecord(record))
  }

  override var simulatedSinceMillis: Long?
    get() = local.getString(SIMULATED_KEY)?.toLongOrNull()
    set(value) = local.putString(SIMULATED_KEY, value?.toString().orEmpty())

  /**
   * Returns the start day saved by markNoticeSeen, or null when nothing was saved or the text is
   * not a number.
   */
  override fun noticeSeen(setId: String): Long? =
    local.getString(noticeKey(setId))?.toLongOrNull()

  /**
   * The value is overwritten on every call, so only the most recent start day is kept per set.
   */
  override fun markNoticeSeen(setId: String, startDay: Long) {
    local.putString(noticeKey(setId), startDay.toString())
  }

  private companion object {
    fun recordKey(setId: String) = "learning.return.$setId"
    fun noticeKey(setId: String) = "return_notice_seen.$setId"
    const val SIMULATED_KEY = "debug.return_simulated_since"
  }
}
