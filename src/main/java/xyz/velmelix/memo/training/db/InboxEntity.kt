/*
 * One inbox row. example, source and deviceId may be null, while deleted and dirty are stored as
 * Long columns.
 */
package xyz.velmelix.memo.training.db

public data class InboxEntity(
  public val id: String,
  public val setId: String,
  public val front: String,
  public val example: String?,
  public val source: String?,
  public val createdAt: Long,
  public val updatedAt: Long,
  public val deleted: Long,
  public val deviceId: String?,
  public val dirty: Long,
)
