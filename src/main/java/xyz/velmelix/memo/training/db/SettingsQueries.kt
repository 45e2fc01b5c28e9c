/*
 * Runs the SQL for the SettingEntity table through a SqlDriver. Reads return Query objects that
 * map each cursor row either through a caller's mapper or into a SettingEntity. Writes run at once
 * and then call notifyQueries for SettingEntity, so listeners on any of these queries re-run. The
 * dirty column tracks local changes: upsertLocalSetting sets it to 1 and applySetting writes 0.
 * clearDirtySetting resets it only while updatedAt still matches, and markAllSettingsDirty sets it
 * to 1 on every row.
 */
package xyz.velmelix.memo.training.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Counts every row, including ones with deleted set, because the SQL has no filter; count(*)
   * never yields NULL, so the non-null assertion holds.
   */
  public fun countSettings(): Query<Long> = Query(50428693, arrayOf("SettingEntity"), driver, "Settings.sq",
      "countSettings", "SELECT count(*) FROM SettingEntity") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns rows with dirty = 1 in no set order. Columns are read in select order, and only
   * deviceId at index 4 may be null, since the rest are asserted non-null.
   */
  public fun <T : Any> selectDirtySettings(mapper: (
    name: String,
    settingValue: String,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(-308580100, arrayOf("SettingEntity"), driver, "Settings.sq",
      "selectDirtySettings",
      "SELECT SettingEntity.name, SettingEntity.settingValue, SettingEntity.updatedAt, SettingEntity.deleted, SettingEntity.deviceId, SettingEntity.dirty FROM SettingEntity WHERE dirty = 1") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  public fun selectDirtySettings(): Query<SettingEntity> = selectDirtySettings { name, settingValue,
      updatedAt, deleted, deviceId, dirty ->
    SettingEntity(
      name,
      settingValue,
      updatedAt,
      deleted,
      deviceId,
      dirty
    )
  }

  /**
   * Lists all rows, including deleted ones, sorted by name.
   */
  public fun <T : Any> selectAllSettingRows(mapper: (
    name: String,
    settingValue: String,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = Query(1494886881, arrayOf("SettingEntity"), driver, "Settings.sq",
      "selectAllSettingRows",
      "SELECT SettingEntity.name, SettingEntity.settingValue, SettingEntity.updatedAt, SettingEntity.deleted, SettingEntity.deviceId, SettingEntity.dirty FROM SettingEntity ORDER BY name") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  public fun selectAllSettingRows(): Query<SettingEntity> = selectAllSettingRows { name, settingValue,
      updatedAt, deleted, deviceId, dirty ->
    SettingEntity(
      name,
      settingValue,
      updatedAt,
      deleted,
      deviceId,
      dirty
    )
  }

  /**
   * Wraps the read in SelectSettingQuery, so name is bound each time the query runs; a name with
   * no row gives an empty result.
   */
  public fun <T : Any> selectSetting(name: String, mapper: (
    name: String,
    settingValue: String,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
    dirty: Long,
  ) -> T): Query<T> = SelectSettingQuery(name) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  public fun selectSetting(name: String): Query<SettingEntity> = selectSetting(name) { name_,
      settingValue, updatedAt, deleted, deviceId, dirty ->
    SettingEntity(
      name_,
      settingValue,
      updatedAt,
      deleted,
      deviceId,
      dirty
    )
  }

  /**
   * Records a local edit. INSERT OR REPLACE overwrites any row it conflicts with, and always
   * writes deleted = 0 and dirty = 1, so selectDirtySettings will return the row.
   */
  public fun upsertLocalSetting(
    name: String,
    settingValue: String,
    updatedAt: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1759789137, """
        |INSERT OR REPLACE INTO SettingEntity(name, settingValue, updatedAt, deleted, deviceId, dirty)
        |VALUES (?, ?, ?, 0, ?, 1)
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, settingValue)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, deviceId)
        }
    // Tells listeners on SettingEntity that the table changed, so live queries fetch again.
    notifyQueries(1759789137) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  /**
   * Stores the row exactly as given, deleted included, with dirty fixed at 0, so
   * selectDirtySettings does not report it.
   */
  public fun applySetting(
    name: String,
    settingValue: String,
    updatedAt: Long,
    deleted: Long,
    deviceId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(174251487, """
        |INSERT OR REPLACE INTO SettingEntity(name, settingValue, updatedAt, deleted, deviceId, dirty)
        |VALUES (?, ?, ?, ?, ?, 0)
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, settingValue)
          bindLong(parameterIndex++, updatedAt)
          bindLong(parameterIndex++, deleted)
          bindString(parameterIndex++, deviceId)
        }
    notifyQueries(174251487) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  /**
   * Clears dirty only while updatedAt still equals the given value. For example, if a row was read
   * at updatedAt 100 and then edited to 120, a call with 100 matches nothing and the row stays
   * dirty.
   */
  public fun clearDirtySetting(name: String, updatedAt: Long): QueryResult<Long> {
    val result = driver.execute(-1485119410,
        "UPDATE SettingEntity SET dirty = 0 WHERE name = ? AND updatedAt = ?", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(-1485119410) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  /**
   * Sets dirty = 1 on every row, so the next selectDirtySettings returns the whole table.
   */
  public fun markAllSettingsDirty(): QueryResult<Long> {
    val result = driver.execute(802484248, """UPDATE SettingEntity SET dirty = 1""", 0)
    notifyQueries(802484248) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  /**
   * Reads the row for one name and listens on the whole SettingEntity table, so any notified write
   * makes it re-run.
   */
  private inner class SelectSettingQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SettingEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SettingEntity", listener = listener)
    }

    /**
     * Binds name as the only parameter, at index 0, on every execution.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2057722249,
    "SELECT SettingEntity.name, SettingEntity.settingValue, SettingEntity.updatedAt, SettingEntity.deleted, SettingEntity.deviceId, SettingEntity.dirty FROM SettingEntity WHERE name = ?",
    mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, name)
    }

    override fun toString(): String = "Settings.sq:selectSetting"
  }
}
