/*
 * Checks that inbox drafts saved through the SQLDelight repository persist in a desktop database
 * under a JUnit temp directory, load back in a fixed order, and can be deleted and saved again.
 * Each step opens a new repository over the same directory, so every assertion reads what the
 * database stored.
 */
package xyz.velmelix.memo.feature.adding.data

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.training.data.SqlDelightMemoRepository
import xyz.velmelix.memo.training.openDesktopDatabase

class SqlDelightInboxRepositoryTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Builds the inbox repository over a newly opened database, passing it the deviceId of a memo
   * repository on that same database.
   */
  private fun open(): SqlDelightInboxRepository {
    val db = openDesktopDatabase(dir)
    return SqlDelightInboxRepository(db, SqlDelightMemoRepository(db).deviceId)
  }

  @Test
  fun draftsAreSavedAndDeleted() {
    val perro = InboxEntry("d1", "default", "perro", example = "El perro ladra.", source = "browser", createdAtMillis = 20L)
    val gato = InboxEntry("d2", "default", "gato", createdAtMillis = 10L)
    open().save(listOf(perro, gato))
    // perro is saved first and has id d1, yet gato loads first; gato's createdAtMillis is 10
    // against perro's 20, so the order follows creation time, not save order or id.
    assertEquals(listOf(gato, perro), open().loadInbox())

    open().delete(listOf("d2"))
    assertEquals(listOf(perro), open().loadInbox())
    // Saving the deleted gato again puts it back ahead of perro, in its creation-time place.
    open().save(listOf(gato))
    assertEquals(listOf(gato, perro), open().loadInbox())
  }
}
