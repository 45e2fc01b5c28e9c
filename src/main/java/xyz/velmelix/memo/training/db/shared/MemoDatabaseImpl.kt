/*
 * Builds one database object whose queries objects all share a single SqlDriver, and defines the
 * schema for that database. Schema.create lays out every table and index at version 4 on an empty
 * database. Schema.migrate brings an older database forward in numbered steps and runs
 * AfterVersion callbacks between those steps. The two KClass<MemoDatabase> extensions give callers
 * the schema and a new instance without naming the internal class.
 */
package xyz.velmelix.memo.training.db.shared

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass
import xyz.velmelix.memo.training.db.AnalyticsQueries
import xyz.velmelix.memo.training.db.InboxQueries
import xyz.velmelix.memo.training.db.ItemProgressQueries
import xyz.velmelix.memo.training.db.ItemsQueries
import xyz.velmelix.memo.training.db.MemoDatabase
import xyz.velmelix.memo.training.db.ReviewLogQueries
import xyz.velmelix.memo.training.db.SetsQueries
import xyz.velmelix.memo.training.db.SettingsQueries
import xyz.velmelix.memo.training.db.SyncMetaQueries

/**
 * Because every queries object wraps the same driver, a transaction opened on any of them covers
 * writes to all tables. A notification emitted by one of them also reaches listeners registered
 * through another.
 */
internal class MemoDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MemoDatabase {
  /**
   * All queries objects are built eagerly when the database object is constructed.
   */
  override val analyticsQueries: AnalyticsQueries = AnalyticsQueries(driver)

  override val inboxQueries: InboxQueries = InboxQueries(driver)

  override val itemProgressQueries: ItemProgressQueries = ItemProgressQueries(driver)

  override val itemsQueries: ItemsQueries = ItemsQueries(driver)

  override val reviewLogQueries: ReviewLogQueries = ReviewLogQueries(driver)

  override val setsQueries: SetsQueries = SetsQueries(driver)

  override val settingsQueries: SettingsQueries = SettingsQueries(driver)

  override val syncMetaQueries: SyncMetaQueries = SyncMetaQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // This must equal the version reached by the last step in migrate. The steps guarded by <=1,
    // <=2 and <=3 carry a database up to 4. Adding a table to create without raising this value
    // and adding a matching step would leave upgraded databases without that table.
    override val version: Long
      get() = 4

    // This runs only against an empty database. A null identifier passes each statement to the
    // driver with no cache key. All tables are created before the indexes that reference them.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null,
          """
          |CREATE TABLE AnalyticsEventEntity (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    properties TEXT NOT NULL,
          |    occurredAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE InboxEntity (
          |    -- Random 128-bit id (hex), unique across devices.
          |    id TEXT PRIMARY KEY NOT NULL,
          |    setId TEXT NOT NULL,
          |    front TEXT NOT NULL,
          |    example TEXT,
          |    -- Where the word came from, e.g. the app it was shared from; NULL = typed or pasted in Aprenzo.
          |    source TEXT,
          |    createdAt INTEGER NOT NULL,
          |    -- Sync (docs/backend.md): time of the last change, tombstone, device that made the change.
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    deviceId TEXT,
          |    -- 1 = changed here and not yet uploaded (sync/SyncEngine.kt); rows applied from other devices get 0.
          |    dirty INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE ItemProgressEntity (
          |    itemId TEXT PRIMARY KEY NOT NULL,
          |    state TEXT NOT NULL,
          |    score REAL NOT NULL,
          |    stability REAL,
          |    difficulty REAL,
          |    dueAt INTEGER,
          |    lastReviewedAt INTEGER,
          |    introducedAt INTEGER,
          |    reviewCount INTEGER NOT NULL,
          |    lapses INTEGER NOT NULL,
          |    successDays INTEGER NOT NULL,
          |    lastSuccessDay INTEGER,
          |    lastRecallSuccess INTEGER NOT NULL,
          |    -- Sync (docs/backend.md): time of the last change, tombstone, device that made the change.
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    deviceId TEXT,
          |    -- 1 = changed here and not yet uploaded (sync/SyncEngine.kt); rows applied from other devices get 0.
          |    dirty INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE ItemEntity (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    type TEXT NOT NULL,
          |    front TEXT NOT NULL,
          |    back TEXT NOT NULL,
          |    example TEXT,
          |    tags TEXT,
          |    setId TEXT NOT NULL DEFAULT 'default',
          |    position INTEGER NOT NULL DEFAULT 0,
          |    -- "Learn soon" (adding items): time the item was added by Paste list / Quick add / capture / Inbox fill.
          |    -- While NEW it is picked for the working set before the set order (oldest first); NULL = normal order.
          |    learnSoonAt INTEGER,
          |    -- Sync (docs/backend.md): time of the last change, tombstone, device that made the change.
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    deviceId TEXT,
          |    -- 1 = changed here and not yet uploaded (sync/SyncEngine.kt); rows applied from other devices get 0.
          |    dirty INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE ReviewLogEntity (
          |    -- Random 128-bit id (hex), unique across devices.
          |    id TEXT PRIMARY KEY NOT NULL,
          |    itemId TEXT NOT NULL,
          |    timestamp INTEGER NOT NULL,
          |    mode TEXT NOT NULL,
          |    grade TEXT NOT NULL,
          |    stateBefore TEXT NOT NULL,
          |    elapsedDays INTEGER,
          |    scoreDelta REAL NOT NULL,
          |    duration INTEGER,
          |    -- Hints used for this answer ("Next letter" in writing, a flip in flashcards).
          |    hints INTEGER NOT NULL DEFAULT 0,
          |    -- Sync (docs/backend.md): time of the last change, tombstone, device that made the change.
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    deviceId TEXT,
          |    -- 1 = changed here and not yet uploaded (sync/SyncEngine.kt); rows applied from other devices get 0.
          |    dirty INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE SetEntity (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    name TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    -- Language of the front side (BCP 47, e.g. 'sk-SK') for speech; NULL = not set.
          |    language TEXT,
          |    -- Sync (docs/backend.md): time of the last change, tombstone, device that made the change.
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    deviceId TEXT,
          |    -- 1 = changed here and not yet uploaded (sync/SyncEngine.kt); rows applied from other devices get 0.
          |    dirty INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE SettingEntity (
          |    name TEXT PRIMARY KEY NOT NULL,
          |    settingValue TEXT NOT NULL,
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    deviceId TEXT,
          |    -- 1 = changed here and not yet uploaded; rows applied from other devices get 0.
          |    dirty INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // SyncMetaEntity has no updatedAt, deleted, deviceId or dirty columns. Its rows are local
      // bookkeeping and are not themselves marked for upload.
      driver.execute(null,
          """
          |CREATE TABLE SyncMetaEntity (
          |    name TEXT PRIMARY KEY NOT NULL,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Indexes are created after every table exists, because each one names its table.
      driver.execute(null, """
          |CREATE INDEX inboxEntityBySet ON InboxEntity(setId, createdAt)
          """.trimMargin(), 0)
      // An index on (state, dueAt) lets a query that filters by state read the matching rows
      // already ordered by dueAt.
      driver.execute(null, """
          |CREATE INDEX itemProgressEntityByDue ON ItemProgressEntity(state, dueAt)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX itemEntityBySet ON ItemEntity(setId, position)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX reviewLogEntityByTime ON ReviewLogEntity(timestamp)
          """.trimMargin(), 0)
      // This index serves per-item lookups ordered by time. The index above serves time ordering
      // across all items.
      driver.execute(null, """
          |CREATE INDEX reviewLogEntityByItem ON ReviewLogEntity(itemId, timestamp)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Each step runs when the range from oldVersion up to newVersion crosses its version. For
      // old=1 and new=4 all three steps run in order. For old=3 and new=4 only the
      // AnalyticsEventEntity table is created.
      fun migrateInternal(oldVersion: Long, newVersion: Long) {
        if (oldVersion <= 1 && newVersion > 1) {
          // A version-1 database lacks this column. ALTER adds it as nullable, so existing items
          // get NULL, which the create script's comment defines as normal order.
          driver.execute(null, """ALTER TABLE ItemEntity ADD COLUMN learnSoonAt INTEGER""", 0)
          // This definition matches the one in create, apart from its SQL comments, so upgraded
          // and freshly created databases end up with the same columns and defaults.
          driver.execute(null,
              """
              |CREATE TABLE InboxEntity (
              |    id TEXT PRIMARY KEY NOT NULL,
              |    setId TEXT NOT NULL,
              |    front TEXT NOT NULL,
              |    example TEXT,
              |    source TEXT,
              |    createdAt INTEGER NOT NULL,
              |    updatedAt INTEGER NOT NULL DEFAULT 0,
              |    deleted INTEGER NOT NULL DEFAULT 0,
              |    deviceId TEXT,
              |    dirty INTEGER NOT NULL DEFAULT 1
              |)
              """.trimMargin(), 0)
          driver.execute(null, """
              |CREATE INDEX inboxEntityBySet ON InboxEntity(setId, createdAt)
              """.trimMargin(), 0)
        }
        if (oldVersion <= 2 && newVersion > 2) {
          driver.execute(null,
              """
              |CREATE TABLE SettingEntity (
              |    name TEXT PRIMARY KEY NOT NULL,
              |    settingValue TEXT NOT NULL,
              |    updatedAt INTEGER NOT NULL DEFAULT 0,
              |    deleted INTEGER NOT NULL DEFAULT 0,
              |    deviceId TEXT,
              |    dirty INTEGER NOT NULL DEFAULT 1
              |)
              """.trimMargin(), 0)
        }
        if (oldVersion <= 3 && newVersion > 3) {
          driver.execute(null,
              """
              |CREATE TABLE AnalyticsEventEntity (
              |    id INTEGER PRIMARY KEY AUTOINCREMENT,
              |    name TEXT NOT NULL,
              |    properties TEXT NOT NULL,
              |    occurredAt INTEGER NOT NULL
              |)
              """.trimMargin(), 0)
        }
      }
      // Example with old=1, new=4 and one callback at afterVersion=2: the filter keeps it, because
      // 2 is in 1 until 4. migrateInternal(1, 3) runs the steps for versions 1 and 2, then the
      // callback runs, and lastVersion becomes 3. A callback at afterVersion 0 or 4 is dropped,
      // because it lies outside the range.
      var lastVersion = oldVersion
      // Run the schema steps up to each callback's version, then the callback, in version order.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(lastVersion, callback.afterVersion + 1)
            // The callback sees the schema exactly as it stands at afterVersion + 1, before any
            // later step has run.
            callback.block(driver)
            lastVersion = callback.afterVersion + 1
          }
      // With no callbacks, lastVersion still equals oldVersion, so the whole range migrates in one
      // call. The call is skipped when the last callback already brought the database to
      // newVersion.
      if (lastVersion < newVersion) {
        migrateInternal(lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}

public val KClass<MemoDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MemoDatabaseImpl.Schema

/**
 * Only the wrapper is constructed here. No tables are created or migrated, so the schema must
 * already have been applied to the driver's database.
 */
public fun KClass<MemoDatabase>.newInstance(driver: SqlDriver): MemoDatabase =
    MemoDatabaseImpl(driver)
