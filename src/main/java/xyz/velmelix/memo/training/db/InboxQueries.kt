/*
 * Reads and writes rows of the InboxEntity table, in the form SQLDelight generates from Inbox.sq.
 * upsertInbox leaves dirty to the table default, markInboxDeleted and markInboxInSetDeleted set it
 * to 1, applyInbox stores 0, and clearDirtyInbox resets it only while updatedAt still matches.
 * Every select maps its ten cursor columns by position, and every write notifies InboxEntity.
 */
package xyz.velmelix.memo.training.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Wraps an SqlDriver with typed reads and writes on one table, each call building its SQL, binding
 * parameters by zero-based position, and returning the driver's result. Every select has a generic
 * overload that hands the ten columns to a caller's mapper and a plain overload that feeds them to
 * the InboxEntity constructor. After each write, notifyQueries runs with the same identifier
 * passed to execute. Live queries listening on InboxEntity therefore run again after any change.
 * This holds even when the write matched no row.
 */
public class InboxQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Live rows only, oldest first, ties by id.
   */
  public fun <T : Any> selectAllInbox(mapper: (
    id: String,
    setId: String,
    front: String,
    example: String?,
    source: String?,
    createdAt: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(-1453046112, arrayOf("InboxEntity"), driver, "Inbox.sq",
      "selectAllInbox",
      """SELECT InboxEntity.id, InboxEntity.setId, InboxEntity.front, InboxEntity.example, InboxEntity.source, InboxEntity.createdAt, InboxEntity.updatedAt, InboxEntity.deleted, InboxEntity.deviceId, InboxEntity.dirty FROM InboxEntity WHERE deleted = 0 ORDER BY createdAt, id""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!
    )
  }

  /**
   * Uses the InboxEntity constructor as the mapper, so its parameter order must match the ten
   * columns.
   */
  public fun selectAllInbox(): Query<InboxEntity> = selectAllInbox(::InboxEntity)

  /**
   * One row by id, soft-deleted rows included.
   */
  public fun <T : Any> selectInbox(id: String, mapper: (
    id: String,
    setId: String,
    front: String,
    example: String?,
    source: String?,
    createdAt: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectInboxQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!
    )
  }

  /**
   * Gives a query with no row when the id is unknown.
   */
  public fun selectInbox(id: String): Query<InboxEntity> = selectInbox(id, ::InboxEntity)

  /**
   * Rows with the dirty flag set, deleted ones included.
   */
  public fun <T : Any> selectDirtyInbox(mapper: (
    id: String,
    setId: String,
    front: String,
    example: String?,
    source: String?,
    createdAt: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(-1089217543, arrayOf("InboxEntity"), driver, "Inbox.sq",
      "selectDirtyInbox",
      """SELECT InboxEntity.id, InboxEntity.setId, InboxEntity.front, InboxEntity.example, InboxEntity.source, InboxEntity.createdAt, InboxEntity.updatedAt, InboxEntity.deleted, InboxEntity.deviceId, InboxEntity.dirty FROM InboxEntity WHERE dirty = 1""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!
    )
  }

  /**
   * The sync side can read this to find rows still waiting to be sent; deleted rows are included
   * so deletions also travel.
   */
  public fun selectDirtyInbox(): Query<InboxEntity> = selectDirtyInbox(::InboxEntity)

  /**
   * Every row, deleted ones included.
   */
  public fun <T : Any> selectAllInboxRows(mapper: (
    id: String,
    setId: String,
    front: String,
    example: String?,
    source: String?,
    createdAt: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(1317414062, arrayOf("InboxEntity"), driver, "Inbox.sq",
      "selectAllInboxRows",
      """SELECT InboxEntity.id, InboxEntity.setId, InboxEntity.front, InboxEntity.example, InboxEntity.source, InboxEntity.createdAt, InboxEntity.updatedAt, InboxEntity.deleted, InboxEntity.deviceId, InboxEntity.dirty FROM InboxEntity""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!
    )
  }

  /**
   * Includes deleted and clean rows, unlike selectAllInbox and selectDirtyInbox.
   */
  public fun selectAllInboxRows(): Query<InboxEntity> = selectAllInboxRows(::InboxEntity)

  /**
   * dirty is not in the column list, so a written row takes the table default 1.
   */
  public fun upsertInbox(
    id: String,
    setId: String,
    front: String,
    example: String?,
    source: String?,
    createdAt: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    // With INSERT OR REPLACE, SQLite deletes an existing row with the same id and inserts a new
    // one, so dirty gets its default again rather than keeping the old value. The final argument
    // is the parameter count.
    val result = driver.execute(-1540123471, """
        |INSERT OR REPLACE INTO InboxEntity(id, setId, front, example, source, createdAt, updatedAt, deleted, deviceId)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, setId)
          bindString(2, front)
          // A null example or source is bound as SQL NULL.
          bindString(3, example)
          bindString(4, source)
          bindLong(5, createdAt)
          bindLong(6, updatedAt)
          bindLong(7, deleted)
          bindString(8, deviceId)
        }
    // Notifies after the write, whatever the number of rows affected.
    notifyQueries(-1540123471) { emit ->
      emit("InboxEntity")
    }
    return result
  }

  /**
   * Insert or replace a row from another device, stored with dirty = 0.
   */
  public fun applyInbox(
    id: String,
    setId: String,
    front: String,
    example: String?,
    source: String?,
    createdAt: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    // Nine values are bound, but VALUES lists ten; the literal 0 fills dirty, so a row received
    // from elsewhere is not picked up again by selectDirtyInbox.
    val result = driver.execute(-1986548210, """
        |INSERT OR REPLACE INTO InboxEntity(id, setId, front, example, source, createdAt, updatedAt, deleted, deviceId, dirty)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, setId)
          bindString(2, front)
          bindString(3, example)
          bindString(4, source)
          bindLong(5, createdAt)
          bindLong(6, updatedAt)
          bindLong(7, deleted)
          bindString(8, deviceId)
        }
    notifyQueries(-1986548210) { emit ->
      emit("InboxEntity")
    }
    return result
  }

  public fun markInboxDeleted(
    updatedAt: Long,
    deviceId: String?,
    id: String,
  ): QueryResult<Long> {
    // Also rewrites a row that is already deleted, refreshing its updatedAt and deviceId; an
    // unknown id updates nothing.
    val result = driver.execute(1254893077,
        """UPDATE InboxEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1 WHERE id = ?""",
        3) {
          bindLong(0, updatedAt)
          bindString(1, deviceId)
          bindString(2, id)
        }
    notifyQueries(1254893077) { emit ->
      emit("InboxEntity")
    }
    return result
  }

  /**
   * Soft-delete every live inbox row of a set.
   */
  public fun markInboxInSetDeleted(
    updatedAt: Long,
    deviceId: String?,
    setId: String,
  ): QueryResult<Long> {
    // The deleted = 0 filter leaves rows that are already deleted with their earlier updatedAt and
    // deviceId.
    val result = driver.execute(-312877654,
        """UPDATE InboxEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1 WHERE setId = ? AND deleted = 0""",
        3) {
          bindLong(0, updatedAt)
          bindString(1, deviceId)
          bindString(2, setId)
        }
    notifyQueries(-312877654) { emit ->
      emit("InboxEntity")
    }
    return result
  }

  /**
   * Clear dirty only while updatedAt still matches, so a row changed since then stays dirty.
   */
  public fun clearDirtyInbox(id: String, updatedAt: Long): QueryResult<Long> {
    // For example, a row is read for sending at updatedAt 1000 and then edited to 1200 before this
    // call with 1000; the WHERE no longer matches, so the row stays dirty for the next round.
    val result = driver.execute(700123394,
        """UPDATE InboxEntity SET dirty = 0 WHERE id = ? AND updatedAt = ?""", 2) {
          bindString(0, id)
          bindLong(1, updatedAt)
        }
    notifyQueries(700123394) { emit ->
      emit("InboxEntity")
    }
    return result
  }

  public fun markAllInboxDirty(): QueryResult<Long> {
    // Has no WHERE clause, so every row, deleted or not, becomes dirty again.
    val result = driver.execute(-455610880, """UPDATE InboxEntity SET dirty = 1""", 0)
    notifyQueries(-455610880) { emit ->
      emit("InboxEntity")
    }
    return result
  }

  /**
   * Declared as an inner class so that it can reach the enclosing driver. Listeners are registered
   * on the InboxEntity table as a whole, so any write to that table reaches every selectInbox
   * query, whatever its id.
   */
  private inner class SelectInboxQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("InboxEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("InboxEntity", listener = listener)
    }

    /**
     * Binds the stored id on each execution, so re-running after a notification reads the row
     * afresh.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2077216393,
        """SELECT InboxEntity.id, InboxEntity.setId, InboxEntity.front, InboxEntity.example, InboxEntity.source, InboxEntity.createdAt, InboxEntity.updatedAt, InboxEntity.deleted, InboxEntity.deviceId, InboxEntity.dirty FROM InboxEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Inbox.sq:selectInbox"
  }
}
