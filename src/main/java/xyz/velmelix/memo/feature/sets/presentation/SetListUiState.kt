/*
 * Turns raw items, sets and progress into deck models ordered by recent activity, then narrows
 * them by a name query; filtering keeps the incoming order, so the ordering from buildSetList
 * survives it.
 */
package xyz.velmelix.memo.feature.sets.presentation

import xyz.velmelix.memo.feature.dashboard.presentation.DeckUiModel
import xyz.velmelix.memo.feature.dashboard.presentation.buildDeckModels
import xyz.velmelix.memo.feature.dashboard.presentation.orderByRecent
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningSet

/** Порог показа поиска по колодам. */
const val SET_SEARCH_THRESHOLD = 6

/**
 * Модели колод, упорядоченные по недавней активности.
 */
fun buildSetList(
    items: List<LearningItem>,
    sets: List<LearningSet>,
    activeSetId: String,
    progressById: Map<String, ItemProgress>,
    activity: Map<String, Long>,
    nowMillis: Long,
): List<DeckUiModel> =
    buildDeckModels(items, sets, activeSetId, progressById, nowMillis).orderByRecent(sets, activity)

/**
 * Поиск по названию колоды без учёта регистра. Колода без имени ищется
 * по [defaultName]; пустой запрос — всё как есть.
 */
fun filterSets(
    decks: List<DeckUiModel>,
    query: String,
    defaultName: String,
): List<DeckUiModel> {
    // Trimming makes a query of only spaces count as empty.
    val normalized = query.trim()
    // Returns the input list itself, unfiltered.
    if (normalized.isEmpty()) return decks
    // Example: query " ab " becomes "ab" and matches the title "Labels"; an untitled deck is
    // matched against defaultName instead.
    return decks.filter { (it.title ?: defaultName).contains(normalized, ignoreCase = true) }
}
