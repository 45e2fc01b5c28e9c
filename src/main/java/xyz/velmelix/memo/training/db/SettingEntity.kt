/*
 * Holds one SettingEntity row: value, update time, flags and device id.
 */
package xyz.velmelix.memo.training.db

public data class SettingEntity(
  public val name: String,
  public val settingValue: String,
  public val updatedAt: Long,
  public val deleted: Long,
  public val deviceId: String?,
  public val dirty: Long,
)
