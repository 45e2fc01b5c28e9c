/*
 * Carries the dashboard's screen state; mastery progress, percentage and emptiness are derived
 * from the counts on each read rather than stored.
 */
package xyz.velmelix.memo.feature.dashboard.presentation

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.returning.ReturnStatus
import xyz.velmelix.memo.core.text.formatOneDecimal
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.LearningState

@Immutable
data class DashboardUiState(
    val activeSetTitle: String? = null,
    val activeSetId: String = "",
    val totalCount: Int = 0,
    val dueCount: Int = 0,
    val masteredCount: Int = 0,
    val averageScoreText: String = "0.0",
    val decks: List<DeckUiModel> = emptyList(),
    val methods: List<TrainingMethod> = TrainingMethod.entries.filter { it.available },
    val sessionModes: List<TrainingMode> = emptyList(),
    val returnStatus: ReturnStatus = ReturnStatus.NONE,
) {
    /** Fraction in 0.0..1.0 for display. */
    val masteredProgress: Float
        get() = if (totalCount == 0) 0f else masteredCount.toFloat() / totalCount.toFloat()

    // Truncates, so 2 of 3 mastered gives 66, not 67.
    val masteredPercent: Int
        get() = (masteredProgress * 100).toInt()

    val isEmpty: Boolean
        get() = totalCount == 0
}

/*
 * Builds the dashboard's state from learning items, sets and per-item progress, with no storage
 * access. The active set's items give the item count, the known count and the average score. Every
 * set becomes a deck card in buildDeckModels, orderByRecent sorts the cards, and then the list is
 * filtered and capped. Each call reads only its arguments. With the default nowMillis of
 * Long.MIN_VALUE, an item counts as due only if its due time is also Long.MIN_VALUE.
 */
/**
 * Number of recent decks shown on the dashboard.
 */
const val RECENT_DECKS = 4

/**
 * Derives the dashboard UI state from the persisted learning data. It is pure (no
 * Room, no IO): the dashboard numbers are DERIVED from the learning/progress data,
 * never hardcoded.
 *
 * @param activeSetId the set used for the session.
 * @param activity last activity time per set id, used to order the decks.
 */
fun buildDashboardUiState(
    items: List<LearningItem>,
    sets: List<LearningSet>,
    activeSetId: String,
    progressById: Map<String, ItemProgress>,
    todayCards: Int,
    sessionModes: List<TrainingMode> = emptyList(),
    nowMillis: Long = Long.MIN_VALUE,
    activity: Map<String, Long> = emptyMap(),
): DashboardUiState {
    val activeItems = items.filter { it.setId == activeSetId }
    val activeIds = activeItems.mapTo(HashSet()) { it.id }
    // Only reviewed items of the active set are averaged, so new cards do not drag the score down;
    // for example, scores 80 and 90 plus one unreviewed item give 85.0.
    val scores = progressById.values
        .filter { it.itemId in activeIds && it.reviewCount > 0 }
        .map { it.score }
    // An empty list gives 0.0 here, because average() on an empty list would return NaN.
    val averageScore = if (scores.isEmpty()) 0.0 else scores.average()
    // Recent decks: active deck pinned to the top, capped at RECENT_DECKS. An empty
    // deck may only appear because it is the active selection. The section stays
    // empty unless there is more than one deck to show.
    val visible = buildDeckModels(items, sets, activeSetId, progressById, nowMillis)
        .orderByRecent(sets, activity)
        .filter { it.itemCount > 0 || it.selected }
    // A lone visible deck yields an empty section; six visible decks give the first four in sorted
    // order.
    val decks = if (visible.size > 1) visible.take(RECENT_DECKS) else emptyList()

    // If no set matches activeSetId, the title is null, but the item and known counts still come
    // from the matching items.
    val activeSet = sets.firstOrNull { it.id == activeSetId }
    return DashboardUiState(
        activeSetId = activeSetId,
        activeSetTitle = activeSet?.titleOrNull(),
        totalCount = activeItems.size,
        dueCount = todayCards,
        masteredCount = activeItems.count { progressById[it.id]?.state == LearningState.REVIEW },
        averageScoreText = formatOneDecimal(averageScore),
        decks = decks,

        sessionModes = sessionModes.distinct(),
    )
}

/**
 * Maps every learning set to a deck card. The deck of [activeSetId] is marked as selected.
 */
fun buildDeckModels(
    items: List<LearningItem>,
    sets: List<LearningSet>,
    activeSetId: String,
    progressById: Map<String, ItemProgress>,
    nowMillis: Long = Long.MIN_VALUE,
): List<DeckUiModel> {
    // Grouping once makes each per-set lookup a map hit. Items whose setId matches no set never
    // appear on any card.
    val bySet = items.groupBy { it.setId }
    return sets.map { set ->
        val setItems = bySet[set.id].orEmpty()
        DeckUiModel(
            id = set.id,
            title = set.titleOrNull(),
            itemCount = setItems.size,
            masteredCount = setItems.count { it.isMastered(progressById) },
            selected = set.id == activeSetId,
            dueReviews = setItems.count { it.isDue(progressById, nowMillis) },
        )
    }
}

/**
 * The selected deck first, then decks with recorded activity, newest activity
 * first; among the rest, the more recently added set comes first.
 */
fun List<DeckUiModel>.orderByRecent(
    sets: List<LearningSet>,
    activity: Map<String, Long>,
): List<DeckUiModel> {
    // If two sets share an id, associate keeps the last one's creation time.
    val createdAt = sets.associate { it.id to it.createdAtMillis }
    // Boolean keys sorted descending put true first. For example, decks with activity 200 and 100
    // sort in that order, ahead of any deck without activity.
    return sortedWith(
        compareByDescending<DeckUiModel> { it.selected }
            .thenByDescending { activity.containsKey(it.id) }
            .thenByDescending { activity[it.id] ?: Long.MIN_VALUE }
            .thenByDescending { createdAt[it.id] ?: Long.MIN_VALUE },
    )
}

/** Returns `null` for blank names so the heading falls back gracefully. */
fun LearningSet.titleOrNull(): String? = name.takeIf { it.isNotBlank() }

/** An item counts as "mastered" once it has graduated into the review state. */
private fun LearningItem.isMastered(progressById: Map<String, ItemProgress>): Boolean =
    progressById[id]?.state == LearningState.REVIEW

/**
 * An item counts as "due" when it is in REVIEW or RELEARNING, has a due time,
 * and that time has passed.
 */
private fun LearningItem.isDue(progressById: Map<String, ItemProgress>, nowMillis: Long): Boolean {
    // An item without progress or without a due time is never due.
    val progress = progressById[id] ?: return false
    val dueAt = progress.dueAtMillis ?: return false
    val reviewed = progress.state == LearningState.REVIEW ||
        progress.state == LearningState.RELEARNING
    // An item still in learning is not counted, even when its due time has passed.
    return reviewed && dueAt <= nowMillis
}
