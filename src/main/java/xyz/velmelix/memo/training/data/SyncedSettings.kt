/*
 * Holds the key-prefix rule for synced settings and a counter that observers watch to learn when
 * synced values were applied.
 */
package xyz.velmelix.memo.training.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 同期される settings のキーであるかの判定と、同期 settings の適用を観測する revision カウンタ。
 */
object SyncedSettings {
  /** 同期 settings が適用されるたびに増える revision カウンタ。 */
  private val counter = MutableStateFlow(0L)
  /**
   * Exposed read-only, so only applied can advance it.
   */
  val revision: StateFlow<Long> = counter

  /** `learning.` で始まるキーが同期対象。 */
  fun isSynced(key: String): Boolean = key.startsWith("learning.")

  /** 同期 settings の適用完了を通知する。 */
  fun applied() {
    // An atomic update keeps concurrent calls from losing increments.
    counter.update { it + 1 }
  }
}
