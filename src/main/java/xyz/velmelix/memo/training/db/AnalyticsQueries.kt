/*
 * Runs the analytics SQL against a SqlDriver: it inserts events, reads the oldest ones in id
 * order, counts them, and deletes them by id cutoff, by keep-count or all at once. Every write
 * calls notifyQueries for the AnalyticsEventEntity table name. The select query registers its
 * listeners on the driver under that same name, so any write makes live queries re-run.
 */
package xyz.velmelix.memo.training.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AnalyticsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps the columns by position 0 to 3, which matches the column order of the SELECT. The !! on
   * each value assumes no column comes back null.
   */
  public fun <T : Any> selectOldestAnalyticsEvents(count: Long, mapper: (
    id: Long,
    name: String,
    properties: String,
    occurredAt: Long,
  ) -> T): Query<T> = SelectOldestAnalyticsEventsQuery(count) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectOldestAnalyticsEvents(count: Long): Query<AnalyticsEventEntity> =
      selectOldestAnalyticsEvents(count, ::AnalyticsEventEntity)

  /**
   * count(*) always yields exactly one row, even when the table is empty, so reading column 0 is
   * always valid.
   */
  public fun countAnalyticsEvents(): Query<Long> = Query(1_532_027_608,
      arrayOf("AnalyticsEventEntity"), driver, "Analytics.sq", "countAnalyticsEvents",
      "SELECT count(*) FROM AnalyticsEventEntity") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertAnalyticsEvent(
    name: String,
    properties: String,
    occurredAt: Long,
  ): QueryResult<Long> = driver.execute(-714_444_427,
      """INSERT INTO AnalyticsEventEntity(name, properties, occurredAt) VALUES (?, ?, ?)""", 3) {
          // Values are bound in the same order as the three placeholders: name, then properties,
          // then occurredAt.
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, properties)
          bindLong(parameterIndex++, occurredAt)
  }.also { notifyQueries(-714_444_427) { emit ->
      emit("AnalyticsEventEntity")
    } }

  /**
   * Keeps the keep rows with the highest ids and deletes the rest. For example, with ids 1 to 10
   * and keep 3, only 8, 9 and 10 remain. A keep of 0 makes the subquery empty, so every row is
   * deleted.
   */
  public fun trimAnalyticsEvents(keep: Long): QueryResult<Long> = driver.execute(-1_513_397_483,
      """DELETE FROM AnalyticsEventEntity WHERE id NOT IN (SELECT id FROM AnalyticsEventEntity ORDER BY id DESC LIMIT ?)""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, keep)
  }.also { notifyQueries(-1_513_397_483) { emit ->
      emit("AnalyticsEventEntity")
    } }

  /**
   * Deletes all rows with id at or below the cutoff. Passing the largest id returned by
   * selectOldestAnalyticsEvents removes that batch.
   */
  public fun deleteAnalyticsEventsUpTo(id: Long): QueryResult<Long> = driver.execute(-1_393_314_558,
      """DELETE FROM AnalyticsEventEntity WHERE id <= ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
  }.also { notifyQueries(-1_393_314_558) { emit ->
      emit("AnalyticsEventEntity")
    } }

  public fun deleteAllAnalyticsEvents(): QueryResult<Long> = driver.execute(96_763_153,
      """DELETE FROM AnalyticsEventEntity""", 0).also { notifyQueries(96_763_153) { emit ->
    emit("AnalyticsEventEntity")
  } }

  /**
   * A dedicated Query subclass, so that count is bound only when execute runs.
   */
  private inner class SelectOldestAnalyticsEventsQuery<out T : Any>(
    public val count: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AnalyticsEventEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AnalyticsEventEntity", listener = listener)
    }

    /**
     * ORDER BY id returns the lowest ids first, and LIMIT caps the number of rows at count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-820_059_140,
        """SELECT AnalyticsEventEntity.id, AnalyticsEventEntity.name, AnalyticsEventEntity.properties, AnalyticsEventEntity.occurredAt FROM AnalyticsEventEntity ORDER BY id LIMIT ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, count)
    }

    override fun toString(): String = "Analytics.sq:selectOldestAnalyticsEvents"
  }
}
