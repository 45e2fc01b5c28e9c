/*
 * Opens the local database at most once per process and builds each store on it, falling back to
 * in-memory versions when there is no database. Every store is created lazily on first access and
 * then reused. The repository, inbox and sync store all share the one database instance. The
 * settings helpers wrap a base store so that writes are also recorded in the database when there
 * is one.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.core.settings.appSettingsStore
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsQueue
import xyz.velmelix.memo.core.telemetry.analytics.InMemoryAnalyticsQueue
import xyz.velmelix.memo.core.telemetry.analytics.data.SqlDelightAnalyticsQueue
import xyz.velmelix.memo.feature.adding.data.InMemoryInboxRepository
import xyz.velmelix.memo.feature.adding.data.SqlDelightInboxRepository
import xyz.velmelix.memo.feature.adding.domain.InboxRepository
import xyz.velmelix.memo.sync.SyncLocalStore
import xyz.velmelix.memo.sync.data.SqlDelightSettingsRecorder
import xyz.velmelix.memo.sync.data.SqlDelightSyncLocalStore
import xyz.velmelix.memo.training.TrainingRepository
import xyz.velmelix.memo.training.db.MemoDatabase
import xyz.velmelix.memo.training.learning.LearningRepository
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Process-wide access to the local store.
 *
 * Backed by the SQLDelight [MemoDatabase] when [createMemoDatabaseOrNull]
 * provides one; otherwise everything is kept in memory.
 */
object MemoStorage {
    /**
     * Lazy, so the database opens on first use of any store; a null result is kept too, so the
     * fallback is chosen only once.
     */
    private val database: MemoDatabase? by lazy { createMemoDatabaseOrNull() }

    /** Shared local store. */
    val repository: MemoRepository by lazy {
        database?.let { SqlDelightMemoRepository(it) } ?: InMemoryMemoRepository()
    }

    /** Inbox drafts, stored in the database when it is available. */
    val inbox: InboxRepository by lazy {
        // Reading repository here forces it to be built, because the inbox needs its deviceId.
        val sql = repository as? SqlDelightMemoRepository
        if (database != null && sql != null) {
            SqlDelightInboxRepository(database!!, sql.deviceId)
        } else {
            InMemoryInboxRepository()
        }
    }

    /** Local sync store on the same database; null when there is no database. */
    val syncLocal: SyncLocalStore? by lazy {
        // With no database there is no sync store, and callers get null.
        database?.let { db ->
            SqlDelightSyncLocalStore(
                database = db,
                onSettingApplied = { key, value ->
                    appSettingsStore().putString(key, value)
                    SyncedSettings.applied()
                },
            )
        }
    }

    /** Training preferences, recorded to the database when one is available. */
    fun learningSettingsStore(base: AppSettingsStore): LearningSettingsStore {
        // Without a database, preferences go straight to base and nothing is recorded.
        val db = database ?: return LearningSettingsStore(base)
        // A fresh recorder is created on every call, and it shares only the database.
        val recorder = SqlDelightSettingsRecorder(db)
        // Seed the recorder with the current values before recording changes.
        recorder.seedIfEmpty(current = base, defaults = LearningSettingsStore.defaultValues())
        // Writes reach base and are also passed to the recorder's record.
        return LearningSettingsStore(RecordingSettingsStore(base, recorder::record))
    }

    /** Any other local preference, recorded for sync when a database is available. */
    fun syncedSettingsStore(base: AppSettingsStore): AppSettingsStore {
        val db = database ?: return base
        // No seedIfEmpty call is made here, unlike in learningSettingsStore.
        return RecordingSettingsStore(base, SqlDelightSettingsRecorder(db)::record, emptyMap())
    }

    /** Queue for analytics events. */
    val analyticsQueue: AnalyticsQueue by lazy {
        // Events are only kept in memory when there is no database.
        database?.let { SqlDelightAnalyticsQueue(it) } ?: InMemoryAnalyticsQueue()
    }

    /** [repository] seen as a [TrainingRepository]. */
    val training: TrainingRepository get() = repository

    /** [repository] seen as a [LearningRepository]. */
    val learning: LearningRepository get() = repository

    /** True when the repository is backed by the database. */
    val isPersistent: Boolean get() = repository is SqlDelightMemoRepository
}

/*
 * Brings the SQLDelight database up to the current schema by using SQLite's user_version as the
 * stored version, creating tables on a fresh file and migrating older ones.
 */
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
