/*
 * Converts a return record to and from a semicolon-joined string with fixed field positions, and
 * missing or bad fields fall back to null or zero.
 */
@file:JvmName("ReturnSettingsStoreKt")

package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.training.learning.returning.ReturnEndReason
import xyz.velmelix.memo.training.learning.returning.ReturnRecord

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
