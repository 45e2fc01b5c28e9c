/*
 * Reads and writes review-log rows in the ReviewLogEntity table through a SqlDriver and hands back
 * SQLDelight Query objects that re-run when that table changes. Each read has a generic form that
 * maps 14 cursor columns, in a fixed order, through a caller's mapper, plus an overload that
 * builds ReviewLogEntity by delegating to it. Every write executes its statement and then notifies
 * listeners of "ReviewLogEntity", which is the key the parameterised inner query classes listen
 * on. Deletion is soft (deleted = 1), and local writes set dirty = 1. applyReviewLog stores rows
 * with dirty = 0, clearDirtyReviewLog resets the flag, and markAllReviewLogDirty sets it on every
 * row.
 */
package xyz.velmelix.memo.training.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Uses the driver passed in both for executing statements and, through TransacterImpl, for
 * notifying and transactions.
 */
public class ReviewLogQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indices 0 to 13 must match the SELECT order in SelectReviewLogSinceQuery. Indices 6, 8
   * and 12 (elapsedDays, duration, deviceId) are read as nullable. The rest use !!, so a NULL
   * there throws NullPointerException while mapping. Rows qualify when timestamp >= sinceMillis
   * and deleted = 0, so sinceMillis = 1000 includes a row stamped exactly 1000.
   */
  public fun <T : Any> selectReviewLogSince(sinceMillis: Long, mapper: (
    id: String,
    itemId: String,
    timestamp: Long,
    mode: String,
    grade: String,
    stateBefore: String,
    elapsedDays: Long?,
    scoreDelta: Double,
    duration: Long?,
    hints: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectReviewLogSinceQuery(sinceMillis) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getDouble(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * Passes each column straight into ReviewLogEntity in the same order as the mapper parameters.
   */
  public fun selectReviewLogSince(sinceMillis: Long): Query<ReviewLogEntity> =
      selectReviewLogSince(sinceMillis) { id, itemId, timestamp, mode, grade, stateBefore,
      elapsedDays, scoreDelta, duration, hints, updatedAt, deleted, deviceId, dirty ->
    ReviewLogEntity(
      id,
      itemId,
      timestamp,
      mode,
      grade,
      stateBefore,
      elapsedDays,
      scoreDelta,
      duration,
      hints,
      updatedAt,
      deleted,
      deviceId,
      dirty
    )
  }

  /**
   * Returns only non-deleted rows whose itemId equals the argument, ordered by timestamp and then
   * rowid. Mapping follows the same 14-column layout as selectReviewLogSince.
   */
  public fun <T : Any> selectReviewLogForItem(itemId: String, mapper: (
    id: String,
    itemId: String,
    timestamp: Long,
    mode: String,
    grade: String,
    stateBefore: String,
    elapsedDays: Long?,
    scoreDelta: Double,
    duration: Long?,
    hints: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectReviewLogForItemQuery(itemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getDouble(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * The lambda names its second parameter itemId_ so it does not shadow the function's itemId
   * argument.
   */
  public fun selectReviewLogForItem(itemId: String): Query<ReviewLogEntity> =
      selectReviewLogForItem(itemId) { id, itemId_, timestamp, mode, grade, stateBefore,
      elapsedDays, scoreDelta, duration, hints, updatedAt, deleted, deviceId, dirty ->
    ReviewLogEntity(
      id,
      itemId_,
      timestamp,
      mode,
      grade,
      stateBefore,
      elapsedDays,
      scoreDelta,
      duration,
      hints,
      updatedAt,
      deleted,
      deviceId,
      dirty
    )
  }

  /**
   * COUNT(*) always yields exactly one row, so column 0 is never NULL. Only non-deleted rows from
   * sinceMillis onward count, and only if stateBefore is 'REVIEW' and mode is not 'FLASHCARDS'.
   * For example, a live row with mode 'FLASHCARDS' and stateBefore 'REVIEW' is excluded.
   */
  public fun countReviewsSince(sinceMillis: Long): Query<Long> = CountReviewsSinceQuery(sinceMillis)
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Takes no parameters, so it uses the Query factory with inline SQL instead of an inner class.
   * The filter is only dirty = 1, so soft-deleted rows set dirty by the mark methods are returned
   * as well.
   */
  public fun <T : Any> selectDirtyReviewLog(mapper: (
    id: String,
    itemId: String,
    timestamp: Long,
    mode: String,
    grade: String,
    stateBefore: String,
    elapsedDays: Long?,
    scoreDelta: Double,
    duration: Long?,
    hints: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(134_597_668, arrayOf("ReviewLogEntity"), driver, "ReviewLog.sq",
      "selectDirtyReviewLog",
      "SELECT ReviewLogEntity.id, ReviewLogEntity.itemId, ReviewLogEntity.timestamp, ReviewLogEntity.mode, ReviewLogEntity.grade, ReviewLogEntity.stateBefore, ReviewLogEntity.elapsedDays, ReviewLogEntity.scoreDelta, ReviewLogEntity.duration, ReviewLogEntity.hints, ReviewLogEntity.updatedAt, ReviewLogEntity.deleted, ReviewLogEntity.deviceId, ReviewLogEntity.dirty FROM ReviewLogEntity WHERE dirty = 1")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getDouble(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * Entity form of selectDirtyReviewLog, which includes rows with deleted = 1.
   */
  public fun selectDirtyReviewLog(): Query<ReviewLogEntity> = selectDirtyReviewLog { id, itemId,
      timestamp, mode, grade, stateBefore, elapsedDays, scoreDelta, duration, hints, updatedAt,
      deleted, deviceId, dirty ->
    ReviewLogEntity(
      id,
      itemId,
      timestamp,
      mode,
      grade,
      stateBefore,
      elapsedDays,
      scoreDelta,
      duration,
      hints,
      updatedAt,
      deleted,
      deviceId,
      dirty
    )
  }

  /**
   * Returns every row, deleted or clean included. Ordering by rowid after timestamp gives rows
   * with equal timestamps a fixed order across runs.
   */
  public fun <T : Any> selectAllReviewLogRows(mapper: (
    id: String,
    itemId: String,
    timestamp: Long,
    mode: String,
    grade: String,
    stateBefore: String,
    elapsedDays: Long?,
    scoreDelta: Double,
    duration: Long?,
    hints: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(1_418_091_822, arrayOf("ReviewLogEntity"), driver, "ReviewLog.sq",
      "selectAllReviewLogRows",
      "SELECT ReviewLogEntity.id, ReviewLogEntity.itemId, ReviewLogEntity.timestamp, ReviewLogEntity.mode, ReviewLogEntity.grade, ReviewLogEntity.stateBefore, ReviewLogEntity.elapsedDays, ReviewLogEntity.scoreDelta, ReviewLogEntity.duration, ReviewLogEntity.hints, ReviewLogEntity.updatedAt, ReviewLogEntity.deleted, ReviewLogEntity.deviceId, ReviewLogEntity.dirty FROM ReviewLogEntity ORDER BY timestamp, rowid")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getDouble(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * Entity form of selectAllReviewLogRows, in the same timestamp-then-rowid order.
   */
  public fun selectAllReviewLogRows(): Query<ReviewLogEntity> = selectAllReviewLogRows { id,
      itemId, timestamp, mode, grade, stateBefore, elapsedDays, scoreDelta, duration, hints,
      updatedAt, deleted, deviceId, dirty ->
    ReviewLogEntity(
      id,
      itemId,
      timestamp,
      mode,
      grade,
      stateBefore,
      elapsedDays,
      scoreDelta,
      duration,
      hints,
      updatedAt,
      deleted,
      deviceId,
      dirty
    )
  }

  /**
   * Matches on id alone with no deleted filter, so a soft-deleted row is still returned.
   */
  public fun <T : Any> selectReviewLogRow(id: String, mapper: (
    id: String,
    itemId: String,
    timestamp: Long,
    mode: String,
    grade: String,
    stateBefore: String,
    elapsedDays: Long?,
    scoreDelta: Double,
    duration: Long?,
    hints: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectReviewLogRowQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getDouble(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * id_ avoids shadowing the function's id argument inside the lambda.
   */
  public fun selectReviewLogRow(id: String): Query<ReviewLogEntity> = selectReviewLogRow(id) { id_,
      itemId, timestamp, mode, grade, stateBefore, elapsedDays, scoreDelta, duration, hints,
      updatedAt, deleted, deviceId, dirty ->
    ReviewLogEntity(
      id_,
      itemId,
      timestamp,
      mode,
      grade,
      stateBefore,
      elapsedDays,
      scoreDelta,
      duration,
      hints,
      updatedAt,
      deleted,
      deviceId,
      dirty
    )
  }

  /**
   * The id is generated inside SQLite as lower(hex(randomblob(16))), which gives 32 lowercase hex
   * characters, so callers never supply one. deleted and dirty are left out of the column list, so
   * they take whatever defaults the table declares. The 11 passed to execute must equal the number
   * of ? placeholders.
   */
  public fun insertReviewLog(
    itemId: String,
    timestamp: Long,
    mode: String,
    grade: String,
    stateBefore: String,
    elapsedDays: Long?,
    scoreDelta: Double,
    duration: Long?,
    hints: Long,
    updatedAt: Long,
    deviceId: String?,
  ): QueryResult<Long> = driver.execute(2_104_778_341,
      """
      |INSERT INTO ReviewLogEntity(id, itemId, timestamp, mode, grade, stateBefore, elapsedDays, scoreDelta, duration, hints, updatedAt, deviceId)
      |VALUES (lower(hex(randomblob(16))), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 11) {
        // Bind indices are zero-based and follow placeholder order. Reordering these lines would
        // store values in the wrong columns without any error.
        bindString(0, itemId)
        bindLong(1, timestamp)
        bindString(2, mode)
        bindString(3, grade)
        bindString(4, stateBefore)
        // elapsedDays, duration and deviceId are nullable and bind as SQL NULL when null.
        bindLong(5, elapsedDays)
        bindDouble(6, scoreDelta)
        bindLong(7, duration)
        bindLong(8, hints)
        bindLong(9, updatedAt)
        bindString(10, deviceId)
      }.also {
        // Wakes every Query listening on "ReviewLogEntity", so live reads from the inner classes
        // re-execute after the insert.
        notifyQueries(2_104_778_341) { emit ->
          emit("ReviewLogEntity")
        }
      }

  /**
   * Soft-deletes all live log rows of one item and sets dirty = 1, so they then appear in
   * selectDirtyReviewLog. The deleted = 0 condition leaves rows that are already deleted
   * untouched, keeping their earlier updatedAt and deviceId.
   */
  public fun markReviewLogDeletedForItem(
    updatedAt: Long,
    deviceId: String?,
    itemId: String,
  ): QueryResult<Long> = driver.execute(1_714_405_588,
      """
      |UPDATE ReviewLogEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1 WHERE itemId = ? AND deleted = 0
      """.trimMargin(), 3) {
        bindLong(0, updatedAt)
        bindString(1, deviceId)
        bindString(2, itemId)
      }.also {
        // Notifies even when no row matched the update.
        notifyQueries(1_714_405_588) { emit ->
          emit("ReviewLogEntity")
        }
      }

  /**
   * Selects affected rows through a subquery on ItemEntity by setId. Items of the set that have no
   * live log rows change nothing.
   */
  public fun markReviewLogDeletedForSet(
    updatedAt: Long,
    deviceId: String?,
    setId: String,
  ): QueryResult<Long> = driver.execute(-1_607_255_423,
      """
      |UPDATE ReviewLogEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1
      |WHERE deleted = 0 AND itemId IN (SELECT id FROM ItemEntity WHERE setId = ?)
      """.trimMargin(), 3) {
        bindLong(0, updatedAt)
        bindString(1, deviceId)
        bindString(2, setId)
      }.also {
        notifyQueries(-1_607_255_423) { emit ->
          emit("ReviewLogEntity")
        }
      }

  /**
   * Identifies the entry by itemId, timestamp and mode rather than by id. If several live rows
   * share all three values, every one of them is marked.
   */
  public fun markReviewLogEntryDeleted(
    updatedAt: Long,
    deviceId: String?,
    itemId: String,
    timestamp: Long,
    mode: String,
  ): QueryResult<Long> = driver.execute(-1_683_489_992,
      """
      |UPDATE ReviewLogEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1
      |WHERE itemId = ? AND timestamp = ? AND mode = ? AND deleted = 0
      """.trimMargin(), 5) {
        bindLong(0, updatedAt)
        bindString(1, deviceId)
        bindString(2, itemId)
        bindLong(3, timestamp)
        bindString(4, mode)
      }.also {
        notifyQueries(-1_683_489_992) { emit ->
          emit("ReviewLogEntity")
        }
      }

  /**
   * INSERT OR REPLACE overwrites any existing row that conflicts on a unique key, here the
   * supplied id. dirty is fixed at 0 in the SQL, so a row written here is not returned by
   * selectDirtyReviewLog. deleted comes from the caller, which lets a deletion be stored directly.
   * There are 13 binds for 14 columns because dirty is a literal.
   */
  public fun applyReviewLog(
    id: String,
    itemId: String,
    timestamp: Long,
    mode: String,
    grade: String,
    stateBefore: String,
    elapsedDays: Long?,
    scoreDelta: Double,
    duration: Long?,
    hints: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> = driver.execute(1_618_505_324,
      """
      |INSERT OR REPLACE INTO ReviewLogEntity(
      |    id, itemId, timestamp, mode, grade, stateBefore, elapsedDays, scoreDelta, duration, hints,
      |    updatedAt, deleted, deviceId, dirty
      |)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)
      """.trimMargin(), 13) {
        // Bind order mirrors the column list. deleted is bound at index 11 and has no counterpart
        // in insertReviewLog.
        bindString(0, id)
        bindString(1, itemId)
        bindLong(2, timestamp)
        bindString(3, mode)
        bindString(4, grade)
        bindString(5, stateBefore)
        bindLong(6, elapsedDays)
        bindDouble(7, scoreDelta)
        bindLong(8, duration)
        bindLong(9, hints)
        bindLong(10, updatedAt)
        bindLong(11, deleted)
        bindString(12, deviceId)
      }.also {
        notifyQueries(1_618_505_324) { emit ->
          emit("ReviewLogEntity")
        }
      }

  /**
   * Clears dirty only if the row's updatedAt still equals the given value. Suppose the row was
   * read with updatedAt 500 and then rewritten with 600. Calling with 500 matches nothing, and the
   * row stays dirty.
   */
  public fun clearDirtyReviewLog(id: String, updatedAt: Long): QueryResult<Long> =
      driver.execute(1_924_016_153,
      """UPDATE ReviewLogEntity SET dirty = 0 WHERE id = ? AND updatedAt = ?""", 2) {
    bindString(0, id)
    bindLong(1, updatedAt)
  }.also {
    notifyQueries(1_924_016_153) { emit ->
      emit("ReviewLogEntity")
    }
  }

  /**
   * Has no placeholders, so the bind count is 0 and there is no binder lambda. Every row is
   * flagged, including deleted ones.
   */
  public fun markAllReviewLogDirty(): QueryResult<Long> = driver.execute(-569_538_068,
      """UPDATE ReviewLogEntity SET dirty = 1""", 0).also {
    notifyQueries(-569_538_068) { emit ->
      emit("ReviewLogEntity")
    }
  }

  /**
   * Holds the bound argument so that each execute re-runs the SQL with the same value. The
   * listener hooks tie re-execution to notifications for "ReviewLogEntity".
   */
  private inner class SelectReviewLogSinceQuery<out T : Any>(
    public val sinceMillis: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the table name rather than the query identifier, so any write method's
     * notifyQueries reaches it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("ReviewLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReviewLogEntity", listener = listener)
    }

    /**
     * Executes a fresh statement with one placeholder on each call. The result depends on the
     * mapper the Query machinery passes in.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(494_836_952,
        """SELECT ReviewLogEntity.id, ReviewLogEntity.itemId, ReviewLogEntity.timestamp, ReviewLogEntity.mode, ReviewLogEntity.grade, ReviewLogEntity.stateBefore, ReviewLogEntity.elapsedDays, ReviewLogEntity.scoreDelta, ReviewLogEntity.duration, ReviewLogEntity.hints, ReviewLogEntity.updatedAt, ReviewLogEntity.deleted, ReviewLogEntity.deviceId, ReviewLogEntity.dirty FROM ReviewLogEntity WHERE timestamp >= ? AND deleted = 0 ORDER BY timestamp, rowid""",
            mapper, 1) {
      bindLong(0, sinceMillis)
    }

    /**
     * Used as the query's label in logs and debugging output.
     */
    override fun toString(): String = "ReviewLog.sq:selectReviewLogSince"
  }

  /**
   * Same structure as SelectReviewLogSinceQuery, keyed on itemId instead of a time bound.
   */
  private inner class SelectReviewLogForItemQuery<out T : Any>(
    public val itemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReviewLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReviewLogEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(319_007_130,
        """SELECT ReviewLogEntity.id, ReviewLogEntity.itemId, ReviewLogEntity.timestamp, ReviewLogEntity.mode, ReviewLogEntity.grade, ReviewLogEntity.stateBefore, ReviewLogEntity.elapsedDays, ReviewLogEntity.scoreDelta, ReviewLogEntity.duration, ReviewLogEntity.hints, ReviewLogEntity.updatedAt, ReviewLogEntity.deleted, ReviewLogEntity.deviceId, ReviewLogEntity.dirty FROM ReviewLogEntity WHERE itemId = ? AND deleted = 0 ORDER BY timestamp, rowid""",
            mapper, 1) {
      bindString(0, itemId)
    }

    override fun toString(): String = "ReviewLog.sq:selectReviewLogForItem"
  }

  /**
   * Carries only sinceMillis. The type is generic even though countReviewsSince always maps the
   * result to Long.
   */
  private inner class CountReviewsSinceQuery<out T : Any>(
    public val sinceMillis: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReviewLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReviewLogEntity", listener = listener)
    }

    /**
     * The literals 'REVIEW' and 'FLASHCARDS' are compared exactly as stored. Rows whose
     * stateBefore differs only in case do not match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_005_997_664,
        """SELECT COUNT(*) FROM ReviewLogEntity WHERE timestamp >= ? AND deleted = 0 AND stateBefore = 'REVIEW' AND mode != 'FLASHCARDS'""",
            mapper, 1) {
      bindLong(0, sinceMillis)
    }

    override fun toString(): String = "ReviewLog.sq:countReviewsSince"
  }

  /**
   * Has a single placeholder bound to id and the same listener wiring on "ReviewLogEntity".
   */
  private inner class SelectReviewLogRowQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReviewLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReviewLogEntity", listener = listener)
    }

    /**
     * No ORDER BY is given, and no deleted or dirty filter, so any row with this id is returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_179_372_808,
        """SELECT ReviewLogEntity.id, ReviewLogEntity.itemId, ReviewLogEntity.timestamp, ReviewLogEntity.mode, ReviewLogEntity.grade, ReviewLogEntity.stateBefore, ReviewLogEntity.elapsedDays, ReviewLogEntity.scoreDelta, ReviewLogEntity.duration, ReviewLogEntity.hints, ReviewLogEntity.updatedAt, ReviewLogEntity.deleted, ReviewLogEntity.deviceId, ReviewLogEntity.dirty FROM ReviewLogEntity WHERE id = ?""",
            mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ReviewLog.sq:selectReviewLogRow"
  }
}
