/*
 * One stored analytics event row, as read back by the oldest-events query.
 */
package xyz.velmelix.memo.training.db

public data class AnalyticsEventEntity(
  public val id: Long,
  public val name: String,
  public val properties: String,
  public val occurredAt: Long,
)
