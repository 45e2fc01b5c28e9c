package xyz.velmelix.memo.training.learning

import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import java.nio.file.Path
import xyz.velmelix.memo.training.data.SqlDelightMemoRepository
import xyz.velmelix.memo.training.openDesktopDatabase

const val DAY = 86_400_000L

/** A real LearningService over the SQL storage in [dir] and a clock the test moves, as AppState builds it. */
class LearningFixture(dir: Path, var settings: LearningSettings = LearningSettings()) {
    var now = 1_000 * DAY + 9 * 3_600_000L
    val repository = SqlDelightMemoRepository(openDesktopDatabase(dir), clock = { now })
    val service = LearningService(repository, GlobalLearningSettingsProvider { settings }, { now })

    fun words(count: Int, prefix: String = "w", front: (Int) -> String = { "$prefix$it" }) =
        items((1..count).map { LearningItem("$prefix$it", LearningItemType.WORD, front(it), "back$prefix$it") })

    fun items(items: List<LearningItem>) = items.also(repository::saveItems)

    /** Stores [items] as reviews answered [reviewedDaysAgo] days ago and due [dueDaysAgo] days ago. */
    fun reviews(items: List<LearningItem>, dueDaysAgo: Int = 0, reviewedDaysAgo: Int = 5) =
        repository.saveItemProgress(items.map {
            ItemProgress(
                it.id, LearningState.REVIEW, score = 60.0, memory = MemoryState(5.0, 5.0),
                dueAtMillis = now - dueDaysAgo * DAY, lastReviewedAtMillis = now - reviewedDaysAgo * DAY,
                reviewCount = 3, successDays = 3,
            )
        })
}
