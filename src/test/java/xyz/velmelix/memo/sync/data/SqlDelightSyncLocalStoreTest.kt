/*
 * Exercises SqlDelightSyncLocalStore on the same database as the memo and inbox repositories.
 * changes lists rows that need uploading, and markUploaded clears only rows not edited since.
 * apply writes remote rows inside transaction, and finishBatch ends the batch. All three share the
 * mutable clock now, so timestamps in the expected rows are the clock values at the time of each
 * write.
 */
package xyz.velmelix.memo.sync.data

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.feature.adding.data.SqlDelightInboxRepository
import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.sync.model.SyncedInboxEntry
import xyz.velmelix.memo.sync.model.SyncedItem
import xyz.velmelix.memo.sync.model.SyncedSet
import xyz.velmelix.memo.sync.model.SyncedSetting
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.data.SqlDelightMemoRepository
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.openDesktopDatabase

class SqlDelightSyncLocalStoreTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun listsDirtyRowsMarksUploadsAndAppliesRemoteRows() {
    var now = 100L
    val db = openDesktopDatabase(dir)
    val repo = SqlDelightMemoRepository(db, clock = { now })
    val inbox = SqlDelightInboxRepository(db, repo.deviceId, clock = { now })
    val applied = mutableListOf<Pair<String, String>>()
    // Records every remote setting the store applies, so the test can check that it is passed on.
    val store = SqlDelightSyncLocalStore(db, clock = { now }, onSettingApplied = { k, v -> applied += k to v })
    val hola = LearningItem("i1", LearningItemType.WORD, "hola", "hello", setId = "es")
    repo.saveSet(LearningSet("es", "Spanish", 7L))
    repo.saveItems(listOf(hola))
    inbox.save(listOf(InboxEntry("d1", "es", "perro", createdAtMillis = 5L)))

    val sent = store.changes()
    assertEquals(listOf("es"), sent.sets.map { it.id })
    // A locally saved item carries the clock time (100) and the local device id.
    assertEquals(listOf(SyncedItem("i1", "word", "hola", "hello", null, "", "es", 0L, null, 100L, false, repo.deviceId)), sent.items)
    assertEquals(listOf(SyncedInboxEntry("d1", "es", "perro", null, null, 5L, 100L, false, repo.deviceId)), sent.inbox)
    now = 200L
    // i1 is edited at time 200, after the changes were read but before markUploaded, so it stays
    // pending while the set and the inbox entry are cleared.
    repo.saveItems(listOf(hola.copy(back = "hi")))
    store.markUploaded(sent)
    assertEquals(listOf("i1"), store.changes().all().map { it.key })

    // A remote item stamped at 150 from another device, in the set that the remote batch deletes
    // at 300.
    val remote = SyncedItem("i9", "word", "adiós", "bye", null, null, "es", 1L, null, 150L, false, "other")
    store.transaction {
      store.apply(remote)
      store.apply(SyncedSetting("speech.rate", "1.2", 150L, false, "other"))
      store.apply(SyncedSet("es", "Spanish", 7L, null, 300L, true, "other"))
      store.finishBatch()
    }
    assertEquals(listOf("speech.rate" to "1.2"), applied)
    // Deleting the set removes its items, including the remote item just applied. That item then
    // reads back as deleted, with the local clock time (200) and the local device id.
    assertEquals(remote.copy(updatedAt = 200L, deleted = true, deviceId = repo.deviceId), store.find(remote))
    assertTrue(repo.loadItems().isEmpty())
    assertTrue(inbox.loadInbox().isEmpty())
    // The cascaded deletions are pending upload again, but the remotely deleted set "es" is not.
    assertEquals(setOf("i1", "i9", "d1"), store.changes().all().map { it.key }.toSet())
  }
}
