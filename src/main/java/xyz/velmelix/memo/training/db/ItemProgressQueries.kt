/*
 * Reads and writes per-item training progress rows in the ItemProgressEntity table through a
 * SqlDriver, handing each 17-column row either to a caller's lambda or to the ItemProgressEntity
 * constructor. Nothing here removes a row: deletion sets deleted to 1. A dirty flag marks rows as
 * pending. Local deletes and markAllItemProgressDirty set it to 1, applyItemProgress writes it as
 * 0, and clearDirtyItemProgress resets it only if updatedAt is unchanged. Every write ends by
 * notifying the table name, and every query listens on that same name, so any write makes active
 * queries on this table run again.
 */
package xyz.velmelix.memo.training.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver field and the notifyQueries call used by every method below.
 */
public class ItemProgressQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with deleted = 0. The cursor indexes 0 to 16 follow the SELECT column order,
   * and the mapper parameters follow that same order, so adding or reordering a column means
   * changing the SQL, the indexes and the lambda together. Columns read with !! throw when a NULL
   * is stored in them, while the nullable ones pass null through to the mapper.
   */
  public fun <T : Any> selectAllItemProgress(mapper: (
    itemId: String,
    state: String,
    score: Double,
    stability: Double?,
    difficulty: Double?,
    dueAt: Long?,
    lastReviewedAt: Long?,
    introducedAt: Long?,
    reviewCount: Long,
    lapses: Long,
    successDays: Long,
    lastSuccessDay: Long?,
    lastRecallSuccess: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(1_448_957_483, arrayOf("ItemProgressEntity"), driver, "ItemProgress.sq",
      "selectAllItemProgress",
      "SELECT ItemProgressEntity.itemId, ItemProgressEntity.state, ItemProgressEntity.score, ItemProgressEntity.stability, ItemProgressEntity.difficulty, ItemProgressEntity.dueAt, ItemProgressEntity.lastReviewedAt, ItemProgressEntity.introducedAt, ItemProgressEntity.reviewCount, ItemProgressEntity.lapses, ItemProgressEntity.successDays, ItemProgressEntity.lastSuccessDay, ItemProgressEntity.lastRecallSuccess, ItemProgressEntity.updatedAt, ItemProgressEntity.deleted, ItemProgressEntity.deviceId, ItemProgressEntity.dirty FROM ItemProgressEntity WHERE deleted = 0") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!
    )
  }

  /**
   * Builds ItemProgressEntity through its constructor, which must take the 17 values in the
   * mapper's order.
   */
  public fun selectAllItemProgress(): Query<ItemProgressEntity> = selectAllItemProgress(::ItemProgressEntity)

  /**
   * Unlike selectAllItemProgress, this keeps rows with deleted = 1 and sorts by itemId, so callers
   * get every row in a stable order. For example, a live row 'b' and a deleted row 'a' come back
   * as 'a', then 'b'.
   */
  public fun <T : Any> selectAllItemProgressRows(mapper: (
    itemId: String,
    state: String,
    score: Double,
    stability: Double?,
    difficulty: Double?,
    dueAt: Long?,
    lastReviewedAt: Long?,
    introducedAt: Long?,
    reviewCount: Long,
    lapses: Long,
    successDays: Long,
    lastSuccessDay: Long?,
    lastRecallSuccess: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(-1_639_498_076, arrayOf("ItemProgressEntity"), driver,
      "ItemProgress.sq", "selectAllItemProgressRows",
      "SELECT ItemProgressEntity.itemId, ItemProgressEntity.state, ItemProgressEntity.score, ItemProgressEntity.stability, ItemProgressEntity.difficulty, ItemProgressEntity.dueAt, ItemProgressEntity.lastReviewedAt, ItemProgressEntity.introducedAt, ItemProgressEntity.reviewCount, ItemProgressEntity.lapses, ItemProgressEntity.successDays, ItemProgressEntity.lastSuccessDay, ItemProgressEntity.lastRecallSuccess, ItemProgressEntity.updatedAt, ItemProgressEntity.deleted, ItemProgressEntity.deviceId, ItemProgressEntity.dirty FROM ItemProgressEntity ORDER BY itemId") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!
    )
  }

  public fun selectAllItemProgressRows(): Query<ItemProgressEntity> = selectAllItemProgressRows(::ItemProgressEntity)

  /**
   * Does not filter on deleted, so a deleted item still comes back with deleted = 1, and callers
   * must check that field. The itemId is held by SelectItemProgressQuery and bound on each
   * execution, not spliced into the SQL text.
   */
  public fun <T : Any> selectItemProgress(itemId: String, mapper: (
    itemId: String,
    state: String,
    score: Double,
    stability: Double?,
    difficulty: Double?,
    dueAt: Long?,
    lastReviewedAt: Long?,
    introducedAt: Long?,
    reviewCount: Long,
    lapses: Long,
    successDays: Long,
    lastSuccessDay: Long?,
    lastRecallSuccess: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectItemProgressQuery(itemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!
    )
  }

  public fun selectItemProgress(itemId: String): Query<ItemProgressEntity> =
      selectItemProgress(itemId, ::ItemProgressEntity)

  /**
   * Picks rows whose dirty flag is 1 whatever their deleted value. Deleted rows written by
   * markItemProgressDeleted or markOrphanItemProgressDeleted are therefore listed alongside live
   * edits.
   */
  public fun <T : Any> selectDirtyItemProgress(mapper: (
    itemId: String,
    state: String,
    score: Double,
    stability: Double?,
    difficulty: Double?,
    dueAt: Long?,
    lastReviewedAt: Long?,
    introducedAt: Long?,
    reviewCount: Long,
    lapses: Long,
    successDays: Long,
    lastSuccessDay: Long?,
    lastRecallSuccess: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(1_102_906_460, arrayOf("ItemProgressEntity"), driver,
      "ItemProgress.sq", "selectDirtyItemProgress",
      "SELECT ItemProgressEntity.itemId, ItemProgressEntity.state, ItemProgressEntity.score, ItemProgressEntity.stability, ItemProgressEntity.difficulty, ItemProgressEntity.dueAt, ItemProgressEntity.lastReviewedAt, ItemProgressEntity.introducedAt, ItemProgressEntity.reviewCount, ItemProgressEntity.lapses, ItemProgressEntity.successDays, ItemProgressEntity.lastSuccessDay, ItemProgressEntity.lastRecallSuccess, ItemProgressEntity.updatedAt, ItemProgressEntity.deleted, ItemProgressEntity.deviceId, ItemProgressEntity.dirty FROM ItemProgressEntity WHERE dirty = 1") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!
    )
  }

  public fun selectDirtyItemProgress(): Query<ItemProgressEntity> = selectDirtyItemProgress(::ItemProgressEntity)

  /**
   * Writes a row under itemId with every column except dirty. Because dirty is absent from the
   * column list, the inserted row takes that column's default. If REPLACE removes a row that
   * conflicts on a unique key, that row's old dirty value is dropped, not carried over. The 16
   * binds must stay in the column-list order.
   */
  public fun upsertItemProgress(
    itemId: String,
    state: String,
    score: Double,
    stability: Double?,
    difficulty: Double?,
    dueAt: Long?,
    lastReviewedAt: Long?,
    introducedAt: Long?,
    reviewCount: Long,
    lapses: Long,
    successDays: Long,
    lastSuccessDay: Long?,
    lastRecallSuccess: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(630_896_329, """
        |INSERT OR REPLACE INTO ItemProgressEntity(
        |    itemId, state, score, stability, difficulty, dueAt, lastReviewedAt, introducedAt,
        |    reviewCount, lapses, successDays, lastSuccessDay, lastRecallSuccess,
        |    updatedAt, deleted, deviceId
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          // Bind positions start at zero and advance once per value, so the order of these calls
          // is the order of the ? placeholders.
          var parameterIndex = 0
          bindString(parameterIndex++, itemId)
          bindString(parameterIndex++, state)
          bindDouble(parameterIndex++, score)
          bindDouble(parameterIndex++, stability)
          bindDouble(parameterIndex++, difficulty)
          bindLong(parameterIndex++, dueAt)
          bindLong(parameterIndex++, lastReviewedAt)
          bindLong(parameterIndex++, introducedAt)
          bindLong(parameterIndex++, reviewCount)
          bindLong(parameterIndex++, lapses)
          bindLong(parameterIndex++, successDays)
          bindLong(parameterIndex++, lastSuccessDay)
          bindLong(parameterIndex++, lastRecallSuccess)
          bindLong(parameterIndex++, updatedAt)
          bindLong(parameterIndex++, deleted)
          bindString(parameterIndex++, deviceId)
        }
    // Runs after the write, so listeners of the table, including every query in this class, run
    // again and see the new row. It fires even when the statement changed nothing.
    notifyQueries(630_896_329) { emit ->
      emit("ItemProgressEntity")
    }
    return result
  }

  /**
   * Soft-deletes one item: deleted and dirty become 1, and updatedAt and deviceId take the given
   * values. The deleted = 0 guard leaves an already-deleted row alone, so a repeat call keeps the
   * first updatedAt. Parameters bind in placeholder order: updatedAt, deviceId, then itemId.
   */
  public fun markItemProgressDeleted(
    updatedAt: Long,
    deviceId: String?,
    itemId: String,
  ): QueryResult<Long> {
    val result = driver.execute(16_506_930, """
        |UPDATE ItemProgressEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1 WHERE itemId = ? AND deleted = 0
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, deviceId)
          bindString(parameterIndex++, itemId)
        }
    notifyQueries(16_506_930) { emit ->
      emit("ItemProgressEntity")
    }
    return result
  }

  /**
   * Marks as deleted every live progress row whose itemId has no live ItemEntity row. Example: if
   * ItemEntity holds 'a' live and 'b' with deleted = 1, then live progress for 'b' and for an
   * absent 'c' becomes deleted and dirty, while 'a' is untouched. Only ItemProgressEntity
   * listeners are notified, since ItemEntity is only read.
   */
  public fun markOrphanItemProgressDeleted(updatedAt: Long, deviceId: String?): QueryResult<Long> {
    val result = driver.execute(-746_548_278, """
        |UPDATE ItemProgressEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1
        |WHERE deleted = 0 AND itemId NOT IN (SELECT id FROM ItemEntity WHERE deleted = 0)
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, deviceId)
        }
    notifyQueries(-746_548_278) { emit ->
      emit("ItemProgressEntity")
    }
    return result
  }

  /**
   * Same write as upsertItemProgress, except that dirty is the literal 0 in the 17th position. A
   * row written here is not listed by selectDirtyItemProgress until something sets dirty again.
   * Only 16 values are bound, because the literal takes no parameter.
   */
  public fun applyItemProgress(
    itemId: String,
    state: String,
    score: Double,
    stability: Double?,
    difficulty: Double?,
    dueAt: Long?,
    lastReviewedAt: Long?,
    introducedAt: Long?,
    reviewCount: Long,
    lapses: Long,
    successDays: Long,
    lastSuccessDay: Long?,
    lastRecallSuccess: Long,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1_835_576_340, """
        |INSERT OR REPLACE INTO ItemProgressEntity(
        |    itemId, state, score, stability, difficulty, dueAt, lastReviewedAt, introducedAt,
        |    reviewCount, lapses, successDays, lastSuccessDay, lastRecallSuccess,
        |    updatedAt, deleted, deviceId, dirty
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)
        """.trimMargin(), 16) {
          var parameterIndex = 0
          bindString(parameterIndex++, itemId)
          bindString(parameterIndex++, state)
          bindDouble(parameterIndex++, score)
          bindDouble(parameterIndex++, stability)
          bindDouble(parameterIndex++, difficulty)
          bindLong(parameterIndex++, dueAt)
          bindLong(parameterIndex++, lastReviewedAt)
          bindLong(parameterIndex++, introducedAt)
          bindLong(parameterIndex++, reviewCount)
          bindLong(parameterIndex++, lapses)
          bindLong(parameterIndex++, successDays)
          bindLong(parameterIndex++, lastSuccessDay)
          bindLong(parameterIndex++, lastRecallSuccess)
          bindLong(parameterIndex++, updatedAt)
          bindLong(parameterIndex++, deleted)
          bindString(parameterIndex++, deviceId)
        }
    notifyQueries(1_835_576_340) { emit ->
      emit("ItemProgressEntity")
    }
    return result
  }

  /**
   * Clears dirty only while updatedAt still equals the given value. If a row was read with
   * updatedAt 100 and rewritten with 150 before this call, passing 100 matches nothing and the
   * newer change stays dirty. An itemId with no row changes nothing.
   */
  public fun clearDirtyItemProgress(itemId: String, updatedAt: Long): QueryResult<Long> {
    val result = driver.execute(-687_057_633, """UPDATE ItemProgressEntity SET dirty = 0 WHERE itemId = ? AND updatedAt = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, itemId)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(-687_057_633) { emit ->
      emit("ItemProgressEntity")
    }
    return result
  }

  public fun markAllItemProgressDirty(): QueryResult<Long> {
    // With no WHERE clause, every row becomes dirty, deleted ones included. The parameter count is
    // 0, so no binder block is passed.
    val result = driver.execute(-1_895_211_464, """UPDATE ItemProgressEntity SET dirty = 1""", 0)
    notifyQueries(-1_895_211_464) { emit ->
      emit("ItemProgressEntity")
    }
    return result
  }

  /**
   * Keeps the single-item query's argument so each execute binds it again. Listeners register on
   * the table name, not on the item, so a write to any item notifies this query.
   */
  private inner class SelectItemProgressQuery<out T : Any>(
    public val itemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ItemProgressEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ItemProgressEntity", listener = listener)
    }

    /**
     * trimMargin strips the leading '|' margin so the driver receives plain SQL. The 1 matches the
     * single placeholder bound below.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_104_247_018, """
    |SELECT ItemProgressEntity.itemId, ItemProgressEntity.state, ItemProgressEntity.score, ItemProgressEntity.stability, ItemProgressEntity.difficulty, ItemProgressEntity.dueAt, ItemProgressEntity.lastReviewedAt, ItemProgressEntity.introducedAt, ItemProgressEntity.reviewCount, ItemProgressEntity.lapses, ItemProgressEntity.successDays, ItemProgressEntity.lastSuccessDay, ItemProgressEntity.lastRecallSuccess, ItemProgressEntity.updatedAt, ItemProgressEntity.deleted, ItemProgressEntity.deviceId, ItemProgressEntity.dirty FROM ItemProgressEntity WHERE itemId = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, itemId)
    }

    /**
     * Labels the query by file and query name, in the same form as the names given to the other
     * queries.
     */
    override fun toString(): String = "ItemProgress.sq:selectItemProgress"
  }
}
