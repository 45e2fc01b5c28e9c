/*
 * Splits return state across two stores: the per-set return record goes to the synced store as
 * encoded text, while the notice marker and debug value go to the local store.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.training.learning.returning.ReturnRecord
import xyz.velmelix.memo.training.learning.returning.ReturnStore
import xyz.velmelix.memo.training.learning.returning.ReturnEndReason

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

/*
 * Converts a return record to and from a semicolon-joined string with fixed field positions, and
 * missing or bad fields fall back to null or zero.
 */
/**
 * ReturnRecord を `;` 区切りの文字列（開始日;開始時バックログ;終了日;終了理由）に変換する。
 * null の項目は空文字、record が null なら空文字を返す。
 */
internal fun encodeReturnRecord(record: ReturnRecord?): String {
  if (record == null) return ""
  return buildList {
    add(record.startDay.toString())
    add(record.startBacklog.toString())
    add(record.endDay?.toString().orEmpty())
    add(record.endReason?.name.orEmpty())
  }.joinToString(";")
}

/** シリアライズ値をデコード。空/ブランク、または開始日がパース不能な場合は null（= 復帰記録なし）を返す。 */
internal fun decodeReturnRecord(raw: String?): ReturnRecord? {
  if (raw.isNullOrBlank()) return null
  val parts = raw.split(';')
  val startDay = parts.getOrNull(0)?.toLongOrNull() ?: return null
  // A missing or non-numeric backlog becomes 0 and does not discard the record.
  val startBacklog = parts.getOrNull(1)?.toIntOrNull() ?: 0
  // For input "5;3;;" the split gives ["5","3","",""], so the empty third field makes endDay null
  // and the result is start 5, backlog 3, with no end.
  val endDay = parts.getOrNull(2)?.toLongOrNull()
  // A name that matches no constant gives null.
  val endReason = parts.getOrNull(3)?.let { name ->
    ReturnEndReason.entries.firstOrNull { it.name == name }
  }
  // endReason は endDay 設定済みの場合のみ有意
  return ReturnRecord(startDay, startBacklog, endDay, endReason = if (endDay != null) endReason else null)
}
