/*
 * Backs the pace store with string settings: the per-set day lists go through the pace-day encoder
 * and decoder, and each nullable scalar is written as its text or as an empty string.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.training.learning.LearningPace
import xyz.velmelix.memo.training.learning.pacing.decodePaceDays
import xyz.velmelix.memo.training.learning.pacing.encodePaceDays
import xyz.velmelix.memo.training.learning.pacing.PaceDay
import xyz.velmelix.memo.training.learning.pacing.PaceReason
import xyz.velmelix.memo.training.learning.pacing.PaceStore

/**
 * 日次ペース履歴・最後に見たペース・判断記録を [AppSettingsStore] に保存する [PaceStore] 実装。
 *
 * - `pace_advice.days.<setId>`: 暦日ごとのペース（[PaceDay]）。
 * - `pace_advice.{dismissed_day,last_pace,pace_changed_day}`: 閉じた日・ペースを変更した日と、最後に
 *   見たペース。
 * - `debug.pace_advice_simulated`: デバッグ用の模擬アドバイス。
 *
 * null の書き込みは空文字として保存する。
 */
class PaceSettingsStore(private val store: AppSettingsStore) : PaceStore {
  override fun days(setId: String): List<PaceDay> =
    decodePaceDays(store.getString(daysKey(setId)))

  override fun saveDays(setId: String, days: List<PaceDay>) {
    store.putString(daysKey(setId), encodePaceDays(days))
  }

  /**
   * Reading goes through toLongOrNull, so the empty string written for null, and any other
   * non-numeric text, both read back as null.
   */
  override var dismissedDay: Long?
    get() = store.getString(DISMISSED)?.toLongOrNull()
    set(value) = store.putString(DISMISSED, value?.toString().orEmpty())

  /**
   * Matches the stored text against the enum names exactly, so an empty or unknown name yields
   * null rather than throwing.
   */
  override var lastPace: LearningPace?
    get() = store.getString(LAST_PACE)?.let { raw -> LearningPace.entries.firstOrNull { it.name == raw } }
    set(value) = store.putString(LAST_PACE, value?.name.orEmpty())

  override var paceChangedDay: Long?
    get() = store.getString(CHANGED)?.toLongOrNull()
    set(value) = store.putString(CHANGED, value?.toString().orEmpty())

  /** DEBUG only. */
  override var simulated: PaceReason?
    get() = store.getString(SIMULATED)
      ?.let { raw -> PaceReason.entries.firstOrNull { it.name == raw } }
    set(value) = store.putString(SIMULATED, value?.name.orEmpty())

  private companion object {
    // Each set id gets its own key, so histories of different sets never overwrite each other.
    fun daysKey(setId: String) = "pace_advice.days.$setId"
    const val DISMISSED = "pace_advice.dismissed_day"
    const val LAST_PACE = "pace_advice.last_pace"
    const val CHANGED = "pace_advice.pace_changed_day"
    const val SIMULATED = "debug.pace_advice_simulated"
  }
}
