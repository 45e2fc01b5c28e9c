/*
 * Holds one row pairing a name with its string value_.
 */
package xyz.velmelix.memo.training.db

public data class SyncMetaEntity(
  public val name: String,
  public val value_: String,
)
