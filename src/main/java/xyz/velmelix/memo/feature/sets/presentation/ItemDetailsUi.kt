/*
 * Gathers what a details view shows for one item: its text, learning state, score with threshold
 * and range, review timing, answer counts and HistoryEntryUi history.
 *
 * Builds the details model for one learning item by merging its stored progress, its review log
 * and the learning settings. The log is the preferred source for review counts and timestamps, and
 * stored progress fills in where the log is empty. Memory figures appear only when the progress
 * has both a memory record and a last-review time.
 */
package xyz.velmelix.memo.feature.sets.presentation

import kotlin.ranges.ClosedFloatingPointRange
import xyz.velmelix.memo.core.speech.speechText
import xyz.velmelix.memo.core.text.daysBetween
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.DAY_MILLIS
import xyz.velmelix.memo.training.learning.FsrsScheduler
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningSettings
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.ReviewLogEntry

data class ItemDetailsUi(
    val id: String,
    val front: String,
    val speech: String = "",
    val back: String,
    val example: String?,
    val isPhrase: Boolean,
    val state: LearningState,
    val score: Double,
    val masteryThreshold: Double,
    val scoreRange: ClosedFloatingPointRange<Double>,
    val startedAtMillis: Long?,
    val lastAnswerAtMillis: Long?,
    val memory: MemoryUi?,
    val nextReviewAtMillis: Long?,
    val nextInDays: Long?,
    val answers: Int,
    val correctAnswers: Int,
    val answerDays: Int,
    val lastGrades: List<Grade>,
    val history: List<HistoryEntryUi>,
) {
    /**
     * Integer division truncates, so 2 correct of 3 answers gives 200 / 3 = 66; zero answers gives
     * 0 rather than dividing by zero.
     */
    val correctPercent: Int get() = if (answers == 0) 0 else correctAnswers * 100 / answers
}

/**
 * Projects one item's review log and current progress into an [ItemDetailsUi].
 * `nowMillis` is passed in rather than read from a clock.
 */
fun buildItemDetails(
    item: LearningItem,
    progress: ItemProgress?,
    log: List<ReviewLogEntry>,
    settings: LearningSettings,
    nowMillis: Long,
    scheduler: FsrsScheduler = FsrsScheduler(),
    lastGradesCount: Int = 14,
): ItemDetailsUi {
    // A missing progress record becomes a fresh one for the item, so the rest of the function
    // never handles null progress.
    val p = progress ?: ItemProgress(itemId = item.id)
    val memory = p.memory
    val lastReviewed = p.lastReviewedAtMillis
    // The elapsed time is clamped at zero, so a last-review time later than now gives full recall
    // rather than a negative age; reviewed 36 hours ago gives 1.5 days.
    val memoryUi = if (memory != null && lastReviewed != null) {
        val elapsedDays = (nowMillis - lastReviewed).coerceAtLeast(0L).toDouble() / DAY_MILLIS
        MemoryUi(
            recallNow = scheduler.retrievability(memory.stability, elapsedDays),
            stabilityDays = memory.stability,
            difficulty = memory.difficulty,
        )
    } else {
        null
    }

    // The log is sorted oldest first, so firstOrNull is the earliest review and takeLast keeps the
    // most recent grades.
    val sortedLog = log.sortedBy { it.timestampMillis }

    // A due time is shown only in REVIEW state. answerDays counts the distinct daysBetween values
    // from zero to each review, so several reviews on one day count once.
    return ItemDetailsUi(
        id = item.id,
        front = item.front,
        speech = speechText(item),
        back = item.back,
        example = item.example,
        isPhrase = item.type == LearningItemType.PHRASE,
        state = p.state,
        score = p.score,
        masteryThreshold = settings.masteryThreshold,
        scoreRange = settings.scoreRange,
        startedAtMillis = p.introducedAtMillis ?: sortedLog.firstOrNull()?.timestampMillis,
        lastAnswerAtMillis = sortedLog.lastOrNull()?.timestampMillis ?: lastReviewed,
        memory = memoryUi,
        nextReviewAtMillis = p.dueAtMillis.takeIf { p.state == LearningState.REVIEW },
        nextInDays = nextInDays(p, nowMillis),
        answers = sortedLog.size,
        correctAnswers = sortedLog.count { it.grade.isCorrect },
        answerDays = sortedLog.map { daysBetween(0L, it.timestampMillis) }.distinct().size,
        lastGrades = sortedLog.takeLast(lastGradesCount).map { it.grade },
        history = sortedLog.asReversed().map {
            // asReversed lists the history newest first.
            HistoryEntryUi(
                timestampMillis = it.timestampMillis,
                mode = it.mode,
                grade = it.grade,
                scoreDelta = it.scoreDelta,
            )
        },
    )
}
