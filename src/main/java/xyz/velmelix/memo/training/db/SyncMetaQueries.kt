/*
 * Reads and writes name/value pairs in the SyncMetaEntity table. Each write runs its SQL through
 * the shared driver, then calls notifyQueries with the table name. Any selectMeta query that has a
 * listener registered on the driver under "SyncMetaEntity" is then told to re-run. selectMeta
 * binds one name and maps the single value column of the matching row. ensureDeviceId creates the
 * deviceId row, and deleteSyncProgress clears every other row while keeping that id.
 */
package xyz.velmelix.memo.training.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@StabilityInferred(parameters = 0)
class SyncMetaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The value column is NOT NULL, so the non-null assertion holds for any row returned. A name
   * that was never stored yields zero rows, not a null value.
   */
  fun selectMeta(name: String): Query<String> = SelectMetaQuery(name) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Creates the device id (random hex) if it is missing; an existing one is left as it is.
   */
  fun ensureDeviceId(): QueryResult<Long> {
    val result = driver.execute(-485568023,
        """INSERT OR IGNORE INTO SyncMetaEntity(name, value) VALUES ('deviceId', lower(hex(randomblob(16))))""",
        0)
    // Listeners are notified even when OR IGNORE skipped the insert, so they may re-run when
    // nothing changed.
    notifyQueries(-485568023) { emit ->
      emit("SyncMetaEntity")
    }
    return result
  }

  fun upsertMeta(name: String, `value`: String): QueryResult<Long> {
    // name is the primary key, so OR REPLACE overwrites. For example, upsertMeta("x", "1")
    // followed by upsertMeta("x", "2") leaves a single row whose value is "2".
    val result = driver.execute(-1127070130, """INSERT OR REPLACE INTO SyncMetaEntity(name, value) VALUES (?, ?)""", 2) {
          bindString(0, name)
          bindString(1, `value`)
        }
    notifyQueries(-1127070130) { emit ->
      emit("SyncMetaEntity")
    }
    return result
  }

  /**
   * Deletes all sync metadata except the device id.
   */
  fun deleteSyncProgress(): QueryResult<Long> {
    val result = driver.execute(-819863635, """DELETE FROM SyncMetaEntity WHERE name != 'deviceId'""", 0)
    notifyQueries(-819863635) { emit ->
      emit("SyncMetaEntity")
    }
    return result
  }

  /**
   * Listeners are keyed by table name on the driver, so any write that emits "SyncMetaEntity"
   * re-triggers this query, whichever queries object made the write.
   */
  private inner class SelectMetaQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SyncMetaEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SyncMetaEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2071088229, """SELECT value FROM SyncMetaEntity WHERE name = ?""",
        mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "SyncMeta.sq:selectMeta"
  }
}
