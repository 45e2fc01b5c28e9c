/*
 * Provides typed reads and writes on the SetEntity table, where each row carries a deleted flag
 * for soft deletion and a dirty flag marking local changes. Reads return Query objects whose
 * mapper turns the eight cursor columns, always in the same order, into a caller type or a
 * SetEntity. Every write runs one statement and then emits "SetEntity" through notifyQueries, so
 * listeners on that table re-run their queries. markSetDeleted and markAllSetsDirty set dirty to
 * 1, applySet and insertSetIfMissing write 0, and clearDirtySet resets it only while updatedAt is
 * unchanged.
 */
package xyz.velmelix.memo.training.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, which supplies the transaction support and the notifyQueries call that
 * every write below relies on.
 */
public class SetsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Skips rows with deleted = 0 false and orders by createdAt, then id, so sets created at the
   * same instant keep a stable order; the !! calls throw if a non-null column holds NULL, while
   * language and deviceId may be null.
   */
  public fun <T : Any> selectAllSets(mapper: (
    id: String,
    name: String,
    createdAt: Long,
    language: String?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(-934345397, arrayOf("SetEntity"), driver, "Sets.sq",
      "selectAllSets",
      """SELECT SetEntity.id, SetEntity.name, SetEntity.createdAt, SetEntity.language, SetEntity.updatedAt, SetEntity.deleted, SetEntity.deviceId, SetEntity.dirty FROM SetEntity WHERE deleted = 0 ORDER BY createdAt, id""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!
    )
  }

  /**
   * Passes the SetEntity constructor as the mapper, since its parameters match the column order.
   */
  public fun selectAllSets(): Query<SetEntity> = selectAllSets(::SetEntity)

  public fun selectAllSetRows(): Query<SetEntity> = selectAllSetRows(::SetEntity)

  /**
   * Same columns and order as selectAllSets, but soft-deleted rows are included.
   */
  public fun <T : Any> selectAllSetRows(mapper: (
    id: String,
    name: String,
    createdAt: Long,
    language: String?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(598450721, arrayOf("SetEntity"), driver, "Sets.sq",
      "selectAllSetRows",
      """SELECT SetEntity.id, SetEntity.name, SetEntity.createdAt, SetEntity.language, SetEntity.updatedAt, SetEntity.deleted, SetEntity.deviceId, SetEntity.dirty FROM SetEntity ORDER BY createdAt, id""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!
    )
  }

  public fun selectSet(id: String): Query<SetEntity> = selectSet(id, ::SetEntity)

  /**
   * Uses SelectSetQuery because the query needs a bound id parameter.
   */
  public fun <T : Any> selectSet(id: String, mapper: (
    id: String,
    name: String,
    createdAt: Long,
    language: String?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectSetQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!
    )
  }

  public fun selectDirtySets(): Query<SetEntity> = selectDirtySets(::SetEntity)

  /**
   * Has no deleted filter, so soft-deleted rows still appear here, and no ORDER BY, so row order
   * is not fixed.
   */
  public fun <T : Any> selectDirtySets(mapper: (
    id: String,
    name: String,
    createdAt: Long,
    language: String?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(-326327108, arrayOf("SetEntity"), driver, "Sets.sq",
      "selectDirtySets",
      """SELECT SetEntity.id, SetEntity.name, SetEntity.createdAt, SetEntity.language, SetEntity.updatedAt, SetEntity.deleted, SetEntity.deviceId, SetEntity.dirty FROM SetEntity WHERE dirty = 1""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!
    )
  }

  /**
   * If the insert hits a uniqueness conflict, OR IGNORE leaves the existing row unchanged; columns
   * not listed take their defaults.
   */
  public fun insertSetIfMissing(
    id: String,
    name: String,
    createdAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1185773931,
        """INSERT OR IGNORE INTO SetEntity(id, name, createdAt, dirty) VALUES (?, ?, ?, 0)""", 3) {
          bindString(0, id)
          bindString(1, name)
          bindLong(2, createdAt)
        }
    notifyQueries(1185773931) { emit ->
      emit("SetEntity")
    }
    return result
  }

  /**
   * dirty is not in the column list, so a replaced row gets the column default rather than keeping
   * its earlier dirty value.
   */
  public fun upsertSet(
    id: String,
    name: String,
    createdAt: Long,
    language: String?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-370979960, """
        |INSERT OR REPLACE INTO SetEntity(id, name, createdAt, language, updatedAt, deleted, deviceId)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, name)
          bindLong(2, createdAt)
          bindString(3, language)
          bindLong(4, updatedAt)
          bindLong(5, deleted)
          bindString(6, deviceId)
        }
    notifyQueries(-370979960) { emit ->
      emit("SetEntity")
    }
    return result
  }

  /**
   * Soft delete: the row stays in the table with dirty = 1, so selectAllSetRows and
   * selectDirtySets still return it.
   */
  public fun markSetDeleted(
    updatedAt: Long,
    deviceId: String?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1452300879,
        """UPDATE SetEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1 WHERE id = ?""",
        3) {
          bindLong(0, updatedAt)
          bindString(1, deviceId)
          bindString(2, id)
        }
    notifyQueries(1452300879) { emit ->
      emit("SetEntity")
    }
    return result
  }

  /**
   * Writes dirty = 0 explicitly, so the stored state is not reported again by selectDirtySets.
   */
  public fun applySet(
    id: String,
    name: String,
    createdAt: Long,
    language: String?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1418964833, """
        |INSERT OR REPLACE INTO SetEntity(id, name, createdAt, language, updatedAt, deleted, deviceId, dirty)
        |VALUES (?, ?, ?, ?, ?, ?, ?, 0)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, name)
          bindLong(2, createdAt)
          bindString(3, language)
          bindLong(4, updatedAt)
          bindLong(5, deleted)
          bindString(6, deviceId)
        }
    notifyQueries(-1418964833) { emit ->
      emit("SetEntity")
    }
    return result
  }

  /**
   * The updatedAt match guards against a change made after the row was read: if a row read at 1000
   * is edited to 1500, clearing with 1000 matches nothing and the row stays dirty.
   */
  public fun clearDirtySet(id: String, updatedAt: Long): QueryResult<Long> {
    val result = driver.execute(-1223318286,
        """UPDATE SetEntity SET dirty = 0 WHERE id = ? AND updatedAt = ?""", 2) {
          bindString(0, id)
          bindLong(1, updatedAt)
        }
    notifyQueries(-1223318286) { emit ->
      emit("SetEntity")
    }
    return result
  }

  /**
   * Affects every row, soft-deleted ones included.
   */
  public fun markAllSetsDirty(): QueryResult<Long> {
    val result = driver.execute(1171299416, """UPDATE SetEntity SET dirty = 1""", 0)
    notifyQueries(1171299416) { emit ->
      emit("SetEntity")
    }
    return result
  }

  /**
   * Inner class so it can reach the outer driver; listeners register on the SetEntity table name,
   * matching what the writes emit.
   */
  private inner class SelectSetQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SetEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SetEntity", listener = listener)
    }

    /**
     * Binds id on each execution, so a re-run after a notification reads the current row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-678526821,
        """SELECT SetEntity.id, SetEntity.name, SetEntity.createdAt, SetEntity.language, SetEntity.updatedAt, SetEntity.deleted, SetEntity.deviceId, SetEntity.dirty FROM SetEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sets.sq:selectSet"
  }
}
