/*
 * Prepares desktop storage and platform services. Opening the database creates the data directory,
 * removes any pre-release database at that path, connects over SQLite JDBC, migrates the schema,
 * and then wraps the driver. The remaining functions return the default import source and the
 * system clock.
 */
package xyz.velmelix.memo.training

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import xyz.velmelix.memo.training.data.DATABASE_FILE
import xyz.velmelix.memo.training.data.migrateMemoDatabase
import xyz.velmelix.memo.training.db.MemoDatabase

fun openDesktopDatabase(baseDir: Path): MemoDatabase {
    Files.createDirectories(baseDir)
    val databaseFile = baseDir.resolve(DATABASE_FILE)
    // This must run before the driver opens the file, so that migration never runs against an old
    // schema.
    discardPreReleaseDatabase(databaseFile)
    val driver = JdbcSqliteDriver(
        "jdbc:sqlite:${databaseFile.toAbsolutePath()}",
        connectionProperties()
    )
    // The schema is migrated before the database object is built, so the generated queries see
    // current tables.
    driver.migrateMemoDatabase()
    return MemoDatabase(driver)
}

private fun connectionProperties(): Properties =
    Properties().apply {
        setProperty("journal_mode", "WAL")
        // Waits up to 5000 ms for a lock instead of failing at once.
        setProperty("busy_timeout", "5000")
    }

fun defaultDesktopDataDir(): Path =
    Path.of(System.getProperty("user.home"), ".aprenzo")

/**
 * Deletes a database left by a pre-release build, recognized by its `learning_items` table,
 * together with its `-wal`, `-shm` and `-journal` files.
 */
fun discardPreReleaseDatabase(databaseFile: Path) {
    if (!Files.isRegularFile(databaseFile)) return
    // The probe driver is closed by use before any file is deleted.
    val isOld = JdbcSqliteDriver("jdbc:sqlite:${databaseFile.toAbsolutePath()}").use { probe ->
        probe.executeQuery(
            null,
            "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'learning_items'",
            { cursor -> QueryResult.Value(cursor.next().value && (cursor.getLong(0) ?: 0L) > 0) },
            0
        ).value
    }
    if (!isOld) return
    // The empty suffix deletes the main database file itself.
    listOf("", "-wal", "-shm", "-journal").forEach { suffix ->
        Files.deleteIfExists(databaseFile.resolveSibling(databaseFile.fileName.toString() + suffix))
    }
}

fun defaultImportSource(): ImportSource =
    DesktopImportSource()

fun appClock(): AppClock =
    SystemAppClock()
