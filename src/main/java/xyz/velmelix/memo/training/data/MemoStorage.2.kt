/*
 * Brings the SQLDelight database up to the current schema by using SQLite's user_version as the
 * stored version, creating tables on a fresh file and migrating older ones.
 */
package xyz.velmelix.memo.training.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import xyz.velmelix.memo.training.db.MemoDatabase

/** DB ファイル名。 */
const val DATABASE_FILE: String = "aprenzo.db"

/** PRAGMA user_version を基準に作成・移行する。0 は新規作成、スキーマより古ければ移行。 */
fun SqlDriver.migrateMemoDatabase() {
  val schema = MemoDatabase.Schema
  val current = pragmaUserVersion()
  when {
    current == 0L -> schema.create(this)
    // A stored version newer than the schema matches neither branch, so nothing is created or
    // migrated.
    current < schema.version -> schema.migrate(this, current, schema.version)
  }
  // Also runs right after create, so a fresh file is stamped with the schema version and is not
  // created again on the next open. A newer stored version is left as it is.
  if (current < schema.version) execute(null, "PRAGMA user_version = ${schema.version}", 0)
}

/** 現在の PRAGMA user_version を読む。行無しは0（=新規=SQLite既定）。 */
private fun SqlDriver.pragmaUserVersion(): Long =
  executeQuery(null, "PRAGMA user_version", { c: SqlCursor ->
    QueryResult.Value(
      if (c.next().value) c.getLong(0) ?: 0L else 0L,
    )
  }, 0).value
