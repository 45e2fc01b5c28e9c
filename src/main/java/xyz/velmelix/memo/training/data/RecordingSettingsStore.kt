/*
 * Wraps a settings store so that each write is saved first and, for synced keys only, passed to a
 * callback when it differs from the saved or default value.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.core.settings.AppSettingsStore

/**
 * 書き込みを [base] に委ね、同期されるキー（[SyncedSettings.isSynced]）の保存値が実際に変わった時だけ
 * [record] に渡す [AppSettingsStore] デコレータ。
 *
 * 保存値と同じ値の再書き込みは記録しない。保存値が無いキーは [defaults] の既定値を保存値とみなすため、
 * 既定値と同じ値の書き込みも記録しない。
 */
class RecordingSettingsStore(
  private val base: AppSettingsStore,
  /** 保存値が変わった同期キーとその新しい値を受け取る。 */
  private val record: (key: String, newValue: String) -> Unit,
  /** 保存値が無いキーの比較に使う既定値表。 */
  private val defaults: Map<String, String> = LearningSettingsStore.defaultValues(),
) : AppSettingsStore {
  override fun getString(key: String): String? = base.getString(key)

  override fun putString(key: String, value: String) {
    val current = base.getString(key) ?: defaults[key]
    val changed = current != value
    // The write reaches base before record is called, so a callback that reads the store sees the
    // new value.
    base.putString(key, value)
    if (changed && SyncedSettings.isSynced(key)) record(key, value)
  }
}
