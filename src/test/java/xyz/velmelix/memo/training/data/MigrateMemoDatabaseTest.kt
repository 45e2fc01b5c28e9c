/*
 * Checks that openDesktopDatabase migrates a database whose user_version is older, and leaves a
 * newer version untouched. It also checks that createMemoDatabaseOrNull returns null instead of
 * failing when the database cannot be opened. Raw JdbcSqliteDriver connections build the old and
 * newer files and read their user_version directly.
 */
package xyz.velmelix.memo.training.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.feature.adding.data.SqlDelightInboxRepository
import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.db.MemoDatabase
import xyz.velmelix.memo.training.openDesktopDatabase

class MigrateMemoDatabaseTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Opens the same file that openDesktopDatabase uses in that directory, which the test relies on.
   */
  private fun driver(at: Path) = JdbcSqliteDriver("jdbc:sqlite:${at.resolve("aprenzo.db")}")

  private fun JdbcSqliteDriver.userVersion(): Long =
    executeQuery(null, "PRAGMA user_version", { c -> QueryResult.Value(c.next().value.let { c.getLong(0)!! }) }, 0).value

  @Test
  fun anOlderDatabaseIsMigratedAndANewerOneKeepsItsVersion() {
    val old = Files.createDirectory(dir.resolve("old"))
    driver(old).use { v1 ->
      MemoDatabase.Schema.create(v1)
      // Strips the current schema back to an older shape: drops three tables and the learnSoonAt
      // column, inserts one item and marks the file as version 1.
      listOf(
        "DROP TABLE InboxEntity", "DROP TABLE SettingEntity", "DROP TABLE AnalyticsEventEntity",
        "ALTER TABLE ItemEntity DROP COLUMN learnSoonAt",
        "INSERT INTO ItemEntity(id, type, front, back) VALUES ('i1', 'word', 'hola', 'hello')",
        "PRAGMA user_version = 1",
      ).forEach { v1.execute(null, it, 0) }
    }
    val db = openDesktopDatabase(old)
    val repo = SqlDelightMemoRepository(db)
    assertEquals(listOf(LearningItem("i1", LearningItemType.WORD, "hola", "hello")), repo.loadItems())
    repo.saveItems(listOf(LearningItem("i1", LearningItemType.WORD, "hola", "hello", learnSoonAt = 9L)))
    val inbox = SqlDelightInboxRepository(db, repo.deviceId)
    inbox.save(listOf(InboxEntry("d1", "default", "perro", createdAtMillis = 1L)))
    // A fresh connection reads the learnSoonAt written after migration, so the restored column
    // persists.
    assertEquals(9L, SqlDelightMemoRepository(openDesktopDatabase(old)).loadItems().single().learnSoonAt)
    assertEquals(1, inbox.loadInbox().size)
    // After migration the file reports version 4.
    driver(old).use { assertEquals(4L, it.userVersion()) }

    val newer = Files.createDirectory(dir.resolve("newer"))
    driver(newer).use { v5 ->
      MemoDatabase.Schema.create(v5)
      // Version 5 is above the version the app migrates to.
      v5.execute(null, "PRAGMA user_version = 5", 0)
    }
    // Opening and writing to the newer file must not lower its version.
    SqlDelightMemoRepository(openDesktopDatabase(newer)).saveItems(emptyList())
    driver(newer).use { assertEquals(5L, it.userVersion()) }
  }

  @Test
  fun aDatabaseThatCannotBeOpenedGivesNull() {
    // A plain file named .aprenzo is placed in the substitute home directory so that opening the
    // database there fails.
    Files.createFile(dir.resolve(".aprenzo"))
    val home = System.getProperty("user.home")
    // user.home is swapped for the test and restored in finally, so later tests see the real home
    // even if the assertion fails.
    System.setProperty("user.home", dir.toString())
    try {
      assertNull(createMemoDatabaseOrNull())
    } finally {
      System.setProperty("user.home", home)
    }
  }
}
