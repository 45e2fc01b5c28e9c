/*
 * Reads and writes rows of the ItemEntity table, whose rows carry a deleted flag and a dirty flag.
 * Edits made through upsertItem leave dirty to the table default, markItemDeleted and
 * markItemsInSetDeleted set it to 1, applyItem stores 0, and clearDirtyItem resets it only when
 * updatedAt still matches. Every select maps its cursor columns by position, either into a caller
 * mapper or into ItemEntity. Every write then calls notifyQueries for ItemEntity, so listening
 * queries re-run.
 */
package xyz.velmelix.memo.training.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver is the only state, and every query and write here shares it; notifyQueries comes from
 * TransacterImpl.
 */
public class ItemsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns live rows only, ordered by position and then by id, so ties go by id: rows (1,b),
   * (1,a) and (0,c) come out as c, a, b. Columns read with !! must never be NULL, or mapping that
   * row throws.
   */
  public fun <T : Any> selectAllItems(mapper: (
    id: String,
    type: String,
    front: String,
    back: String,
    example: String?,
    tags: String?,
    setId: String,
    position: Long,
    learnSoonAt: Long?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(-2039492323, arrayOf("ItemEntity"), driver, "Items.sq", "selectAllItems", """
  |SELECT ItemEntity.id, ItemEntity.type, ItemEntity.front, ItemEntity.back, ItemEntity.example, ItemEntity.tags, ItemEntity.setId, ItemEntity.position, ItemEntity.learnSoonAt, ItemEntity.updatedAt, ItemEntity.deleted, ItemEntity.deviceId, ItemEntity.dirty FROM ItemEntity WHERE deleted = 0 ORDER BY position, id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * Builds ItemEntity from the same thirteen columns, in the same order.
   */
  public fun selectAllItems(): Query<ItemEntity> = selectAllItems(::ItemEntity)

  /**
   * Returns every row, deleted ones included, and has no ORDER BY, so rows come back in whatever
   * order SQLite returns them.
   */
  public fun <T : Any> selectAllItemRows(mapper: (
    id: String,
    type: String,
    front: String,
    back: String,
    example: String?,
    tags: String?,
    setId: String,
    position: Long,
    learnSoonAt: Long?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(-1909297905, arrayOf("ItemEntity"), driver, "Items.sq",
      "selectAllItemRows", """
  |SELECT ItemEntity.id, ItemEntity.type, ItemEntity.front, ItemEntity.back, ItemEntity.example, ItemEntity.tags, ItemEntity.setId, ItemEntity.position, ItemEntity.learnSoonAt, ItemEntity.updatedAt, ItemEntity.deleted, ItemEntity.deviceId, ItemEntity.dirty FROM ItemEntity
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  public fun selectAllItemRows(): Query<ItemEntity> = selectAllItemRows(::ItemEntity)

  /**
   * Rows with the dirty flag set, including deleted ones.
   */
  public fun <T : Any> selectDirtyItems(mapper: (
    id: String,
    type: String,
    front: String,
    back: String,
    example: String?,
    tags: String?,
    setId: String,
    position: Long,
    learnSoonAt: Long?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(583185932, arrayOf("ItemEntity"), driver, "Items.sq", "selectDirtyItems",
      """
  |SELECT ItemEntity.id, ItemEntity.type, ItemEntity.front, ItemEntity.back, ItemEntity.example, ItemEntity.tags, ItemEntity.setId, ItemEntity.position, ItemEntity.learnSoonAt, ItemEntity.updatedAt, ItemEntity.deleted, ItemEntity.deviceId, ItemEntity.dirty FROM ItemEntity WHERE dirty = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  public fun selectDirtyItems(): Query<ItemEntity> = selectDirtyItems(::ItemEntity)

  /**
   * Binds id through SelectItemQuery; the query yields no row when the id is absent, and it also
   * returns a soft-deleted row.
   */
  public fun <T : Any> selectItem(id: String, mapper: (
    id: String,
    type: String,
    front: String,
    back: String,
    example: String?,
    tags: String?,
    setId: String,
    position: Long,
    learnSoonAt: Long?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectItemQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  public fun selectItem(id: String): Query<ItemEntity> = selectItem(id, ::ItemEntity)

  public fun upsertItem(
    id: String,
    type: String,
    front: String,
    back: String,
    example: String?,
    tags: String?,
    setId: String,
    position: Long,
    learnSoonAt: Long?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    // The column list leaves out dirty. On a uniqueness conflict, INSERT OR REPLACE deletes the
    // old row before inserting, so dirty takes the table default rather than the old row's value.
    val result = driver.execute(121074500, """
        |INSERT OR REPLACE INTO ItemEntity(id, type, front, back, example, tags, setId, position, learnSoonAt, updatedAt, deleted, deviceId)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Bind indices are zero-based and follow the column list, and the 12 passed above must
          // equal the number of placeholders. A null example, tags, learnSoonAt or deviceId binds
          // SQL NULL.
          bindString(0, id)
          bindString(1, type)
          bindString(2, front)
          bindString(3, back)
          bindString(4, example)
          bindString(5, tags)
          bindString(6, setId)
          bindLong(7, position)
          bindLong(8, learnSoonAt)
          bindLong(9, updatedAt)
          bindLong(10, deleted)
          bindString(11, deviceId)
        }
    // Every query here listens on ItemEntity, so this re-runs all of them, including selectItem
    // queries for other ids.
    notifyQueries(121074500) { emit ->
      emit("ItemEntity")
    }
    return result
  }

  public fun markItemDeleted(
    updatedAt: Long,
    deviceId: String?,
    id: String,
  ): QueryResult<Long> {
    // The row is kept. deleted = 1 hides it from selectAllItems, and dirty = 1 makes
    // selectDirtyItems return it. An unknown id updates nothing.
    val result = driver.execute(2010063703, """
        |UPDATE ItemEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1 WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, updatedAt)
          bindString(1, deviceId)
          bindString(2, id)
        }
    notifyQueries(2010063703) { emit ->
      emit("ItemEntity")
    }
    return result
  }

  /**
   * Soft-delete every live item in a set.
   */
  public fun markItemsInSetDeleted(
    updatedAt: Long,
    deviceId: String?,
    setId: String,
  ): QueryResult<Long> {
    // The deleted = 0 filter leaves rows that are already deleted alone, so they keep their
    // earlier updatedAt and deviceId.
    val result = driver.execute(611661, """
        |UPDATE ItemEntity SET deleted = 1, updatedAt = ?, deviceId = ?, dirty = 1 WHERE setId = ? AND deleted = 0
        """.trimMargin(), 3) {
          bindLong(0, updatedAt)
          bindString(1, deviceId)
          bindString(2, setId)
        }
    notifyQueries(611661) { emit ->
      emit("ItemEntity")
    }
    return result
  }

  /**
   * Insert or replace an item row, stored with dirty = 0.
   */
  public fun applyItem(
    id: String,
    type: String,
    front: String,
    back: String,
    example: String?,
    tags: String?,
    setId: String,
    position: Long,
    learnSoonAt: Long?,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    // dirty is written as the literal 0, so only twelve values are bound even though thirteen
    // columns are listed. The replace behaviour is the same as in upsertItem.
    val result = driver.execute(-1217815297, """
        |INSERT OR REPLACE INTO ItemEntity(id, type, front, back, example, tags, setId, position, learnSoonAt, updatedAt, deleted, deviceId, dirty)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)
        """.trimMargin(), 12) {
          bindString(0, id)
          bindString(1, type)
          bindString(2, front)
          bindString(3, back)
          bindString(4, example)
          bindString(5, tags)
          bindString(6, setId)
          bindLong(7, position)
          bindLong(8, learnSoonAt)
          bindLong(9, updatedAt)
          bindLong(10, deleted)
          bindString(11, deviceId)
        }
    notifyQueries(-1217815297) { emit ->
      emit("ItemEntity")
    }
    return result
  }

  /**
   * Clear dirty only while updatedAt still matches, so a row changed since then stays dirty.
   */
  public fun clearDirtyItem(id: String, updatedAt: Long): QueryResult<Long> {
    // Suppose the row was read at updatedAt 100 and then edited to 150. clearDirtyItem(id, 100)
    // then matches no row, so dirty stays 1 and the newer edit is still returned by
    // selectDirtyItems.
    val result = driver.execute(1895768986, """
        |UPDATE ItemEntity SET dirty = 0 WHERE id = ? AND updatedAt = ?
        """.trimMargin(), 2) {
          bindString(0, id)
          bindLong(1, updatedAt)
        }
    notifyQueries(1895768986) { emit ->
      emit("ItemEntity")
    }
    return result
  }

  /**
   * Mark all rows dirty.
   */
  public fun markAllItemsDirty(): QueryResult<Long> {
    // With no WHERE, this sets every row dirty, deleted rows included, so the next
    // selectDirtyItems returns the whole table.
    val result = driver.execute(-573057532, """UPDATE ItemEntity SET dirty = 1""", 0)
    notifyQueries(-573057532) { emit ->
      emit("ItemEntity")
    }
    return result
  }

  /**
   * Keeps id so that every execution binds the same value. Listeners attach to the whole table
   * rather than to this id.
   */
  private inner class SelectItemQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ItemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ItemEntity", listener = listener)
    }

    /**
     * Passes the caller's mapper straight to executeQuery and declares one parameter, which
     * matches the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-822943599,
        """
    |SELECT ItemEntity.id, ItemEntity.type, ItemEntity.front, ItemEntity.back, ItemEntity.example, ItemEntity.tags, ItemEntity.setId, ItemEntity.position, ItemEntity.learnSoonAt, ItemEntity.updatedAt, ItemEntity.deleted, ItemEntity.deviceId, ItemEntity.dirty FROM ItemEntity WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * This label is what appears when the query is printed or logged.
     */
    override fun toString(): String = "Items.sq:selectItem"
  }
}
