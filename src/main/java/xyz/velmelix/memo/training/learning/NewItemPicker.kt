/*
 * Chooses up to count new items to learn from an ordered candidate list, one per loop pass. Each
 * pass tries looser filters in turn: the earliest learnSoonAt, then a weighted random pick near
 * the front of the list, then the same without the phrase cap, then the highest coverage, then
 * simply the first remaining item. The similarity check and the phrase cap both look at the
 * working set plus the items picked so far.
 */
package xyz.velmelix.memo.training.learning

import kotlin.math.floor
import kotlin.random.Random
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType

class NewItemPicker {
    fun pick(
        candidates: List<LearningItem>,
        count: Int,
        workingSet: List<LearningItem>,
        library: List<LearningItem>,
        progressById: Map<String, ItemProgress>,
        settings: LearningSettings,
        random: Random = Random.Default,
    ): List<LearningItem> {
        if (count <= 0 || candidates.isEmpty()) return emptyList()

        val vocabulary = Vocabulary(library, progressById)
        val coverage = candidates
            .filter { it.type == LearningItemType.PHRASE }
            .associate { it.id to vocabulary.coverage(it) }
        // At least one phrase is always allowed; for example, size 10 and share 0.25 give
        // floor(2.5) = 2.
        val maxPhrases = maxOf(1, floor(settings.workingSetSize * settings.maxPhraseShare).toInt())
        // The random window spans at least three items per requested pick, so count 5 widens it to
        // 15.
        val smartWindow = maxOf(settings.smartWindow, 3 * count)

        val batchSoFar = workingSet.toMutableList()
        val pool = candidates.toMutableList()
        val picked = mutableListOf<LearningItem>()

        // Words are always ready, while a phrase needs vocabulary coverage at or above
        // phraseReadyShare.
        fun isReady(item: LearningItem): Boolean =
            item.type != LearningItemType.PHRASE ||
                (coverage[item.id] ?: return true) >= settings.phraseReadyShare

        fun quotaOk(phraseAllowed: Boolean, item: LearningItem): Boolean =
            item.type != LearningItemType.PHRASE || phraseAllowed

        // An item is skipped when something similar is already in the batch.
        fun distinct(item: LearningItem): Boolean =
            batchSoFar.none { ItemText.similar(item, it) }

        while (picked.size < count && pool.isNotEmpty()) {
            // The cap applies only while words remain in the pool; once no words are left, phrases
            // may exceed it.
            val needsPhraseCap =
                pool.any { it.type == LearningItemType.WORD } &&
                    batchSoFar.count { it.type == LearningItemType.PHRASE } >= maxPhrases
            val phraseAllowed = needsPhraseCap.not()

            // The final pool.first() fallback always yields a selection, so every pass removes one
            // item and the loop ends.
            val selected =
                pool.filter {
                    it.learnSoonAt != null && isReady(it) && quotaOk(phraseAllowed, it) && distinct(it)
                }
                    .minByOrNull { it.learnSoonAt!! }
                    ?: weightedEarly(
                        pool.filter { isReady(it) && quotaOk(phraseAllowed, it) && distinct(it) },
                        smartWindow,
                        random,
                    )
                    ?: weightedEarly(
                        pool.filter { isReady(it) && distinct(it) },
                        smartWindow,
                        random,
                    )
                    ?: maxByCoverage(pool.filter { distinct(it) }, coverage)
                    ?: pool.first()

            picked += selected
            batchSoFar += selected
            pool.remove(selected)
        }

        return picked
    }

    // Random pick among the first `window` items, earlier items weighted higher.
    private fun weightedEarly(
        pool: List<LearningItem>,
        window: Int,
        random: Random,
    ): LearningItem? {
        if (pool.isEmpty()) return null
        val candidates = pool.take(window)
        // Weights run from size down to 1. With 3 items the total is 6, and tickets 0–2, 3–4 and 5
        // select the first, second and third item.
        val totalWeight = candidates.size * (candidates.size + 1) / 2
        var ticket = random.nextInt(totalWeight)
        candidates.forEachIndexed { index, item ->
            ticket -= candidates.size - index
            if (ticket < 0) return item
        }
        return candidates.last()
    }

    private fun maxByCoverage(
        items: List<LearningItem>,
        coverage: Map<String, Double?>,
    ): LearningItem? =
        items.withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<LearningItem>> {
                    // Words have no coverage entry, so they rank as fully covered, and ties keep
                    // the earliest index.
                    coverage[it.value.id] ?: 1.0
                }.thenBy { it.index },
            )
            .firstOrNull()
            ?.value
}
