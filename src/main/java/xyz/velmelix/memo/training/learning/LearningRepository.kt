/*
 * All learning reads and writes go through this interface. Item progress loads as a map keyed by
 * item id, and the review log can be read by time window or by item, or have single entries
 * removed.
 */
package xyz.velmelix.memo.training.learning

/** Persistence port of the learning module: sets, item progress and the review history. */
interface LearningRepository {
  fun loadSets(): List<LearningSet>

  fun saveSet(set: LearningSet)

  fun deleteSet(setId: String)

  fun loadItemProgress(): Map<String, ItemProgress>

  fun saveItemProgress(progress: Collection<ItemProgress>)

  fun resetProgress(itemIds: Collection<String>)

  fun appendReviewLog(entry: ReviewLogEntry)

  fun deleteReviewLog(entry: ReviewLogEntry)

  fun reviewLogSince(sinceMillis: Long): List<ReviewLogEntry>

  fun reviewLogForItem(itemId: String): List<ReviewLogEntry>

  fun countReviewsSince(sinceMillis: Long): Int
}
