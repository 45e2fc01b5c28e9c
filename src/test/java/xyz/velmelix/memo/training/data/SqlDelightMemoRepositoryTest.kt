/*
 * Round-trips items, sets, item progress and the review log through SqlDelightMemoRepository,
 * reopening the database between writes and reads. It also checks that deleteSet removes
 * everything belonging to the set, while resetProgress clears progress and review log only for the
 * given ids.
 */
package xyz.velmelix.memo.training.data

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.feature.adding.data.SqlDelightInboxRepository
import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.MemoryState
import xyz.velmelix.memo.training.learning.ReviewLogEntry
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.openDesktopDatabase

class SqlDelightMemoRepositoryTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Each call opens a new database connection on the same directory, with the clock fixed at 1000.
   */
  private fun open() = SqlDelightMemoRepository(openDesktopDatabase(dir), clock = { 1_000L })

  private val hola = LearningItem("i1", LearningItemType.WORD, "hola", "hello", tags = setOf("b", "a"), setId = "es", learnSoonAt = 5L)
  private val gracias = LearningItem("i2", LearningItemType.PHRASE, "muchas gracias", "thanks a lot", example = "¡Muchas gracias!", setId = "es")

  @Test
  fun itemsAndSetsComeBackAfterReopening() {
    val first = open()
    first.saveSet(LearningSet("es", "Spanish", createdAtMillis = 7L, language = "es-ES"))
    first.saveItems(listOf(gracias, hola))

    val again = open()
    // The device id is stored, so reopening gives the same id.
    assertEquals(first.deviceId, again.deviceId)
    // Items come back in the order they were saved, not sorted by id.
    assertEquals(listOf(gracias, hola), again.loadItems())
    // A "default" set with an empty title and creation time 0 exists besides the saved one and is
    // listed first.
    assertEquals(
      listOf(LearningSet("default", "", 0L), LearningSet("es", "Spanish", 7L, "es-ES")),
      again.loadSets(),
    )
    // Saving a list replaces all stored items: saving only hola drops gracias.
    again.saveItems(listOf(hola))
    assertEquals(listOf(hola), open().loadItems())
  }

  @Test
  fun deletingASetDeletesItsItemsDraftsAndProgress() {
    val db = openDesktopDatabase(dir)
    val repo = SqlDelightMemoRepository(db)
    val inbox = SqlDelightInboxRepository(db, repo.deviceId)
    repo.saveSet(LearningSet("es", "Spanish", 7L))
    // other has no set id and goes to the default set, so it survives the deletion.
    val other = LearningItem("o1", LearningItemType.WORD, "Haus", "house")
    repo.saveItems(listOf(hola, other))
    repo.saveItemProgress(listOf(ItemProgress("i1", LearningState.LEARNING), ItemProgress("o1", LearningState.LEARNING)))
    inbox.save(listOf(InboxEntry("d1", "es", "perro", createdAtMillis = 1L), InboxEntry("d2", "default", "Katze", createdAtMillis = 2L)))

    // Deleting "es" removes its items, their progress and its inbox drafts; rows in "default" are
    // untouched.
    repo.deleteSet("es")

    assertEquals(listOf("default"), repo.loadSets().map { it.id })
    assertEquals(listOf(other), repo.loadItems())
    assertEquals(setOf("o1"), repo.loadItemProgress().keys)
    assertEquals(listOf("d2"), inbox.loadInbox().map { it.id })
  }

  @Test
  fun progressAndReviewLogAreSavedAndReset() {
    val repo = open()
    repo.saveItems(listOf(hola, gracias))
    // Every field is set to a value other than its default, so a field that is not stored would
    // fail the equality check.
    val progress = ItemProgress(
      "i1", LearningState.REVIEW, score = 42.5, memory = MemoryState(stability = 3.5, difficulty = 5.0),
      dueAtMillis = 9_000L, lastReviewedAtMillis = 800L, introducedAtMillis = 100L,
      reviewCount = 4, lapses = 1, successDays = 2, lastSuccessDay = 20_000L, lastAnswerWasRecallSuccess = true,
    )
    repo.saveItemProgress(listOf(progress, ItemProgress("i2")))
    val review = ReviewLogEntry("i1", 500L, TrainingMode.WRITE_TRANSLATION, Grade.GOOD, LearningState.REVIEW, 3L, 2.5, 1_200L, 1)
    repo.appendReviewLog(review)
    repo.appendReviewLog(review.copy(itemId = "i2", timestampMillis = 600L, mode = TrainingMode.FLASHCARDS))

    val again = open()
    assertEquals(mapOf("i1" to progress, "i2" to ItemProgress("i2")), again.loadItemProgress())
    assertEquals(listOf(review), again.reviewLogForItem("i1"))
    // Only one of the two logged entries is counted.
    assertEquals(1, again.countReviewsSince(0L))

    // Progress and review log of i1 are removed, while i2 keeps both.
    again.resetProgress(listOf("i1"))
    assertEquals(setOf("i2"), again.loadItemProgress().keys)
    assertTrue(again.reviewLogForItem("i1").isEmpty())
    assertEquals(1, again.reviewLogSince(0L).size)
  }
}
