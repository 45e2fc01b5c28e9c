/*
 * Introduces new items into the working set and counts item states of a set. refill sets capacity
 * from progress of library and candidate items, limited by free slots and the daily new-item
 * quota, picks NEW or untracked candidates in the configured order, and returns only the changed
 * entries for the caller to store.
 */
package xyz.velmelix.memo.training.learning

import kotlin.math.min
import kotlin.random.Random

import xyz.velmelix.memo.training.LearningItem

/**
 * Правила рабочего набора: новые элементы вводятся в пределах свободных
 * слотов рабочего набора и суточного лимита новых.
 *
 * [candidates] — слова-кандидаты (порядок источника значим для
 * IN_SET_ORDER), [progressById] — прогресс пользователя по его itemId.
 */
class WorkingSetManager(
    private val picker: NewItemPicker = NewItemPicker(),
) {

    /**
     * Переводит в LEARNING столько слов из набора, сколько допускают
     * свободные слоты рабочего набора и остаток суточного лимита новых.
     * Возвращает только изменённые части new→learning.
     */
    fun refill(
        candidates: List<LearningItem>,
        progressById: Map<String, ItemProgress>,
        nowMillis: Long,
        settings: LearningSettings,
        random: Random = Random.Default,
        // Вся библиотека пользователя; по умолчанию — кандидаты.
        library: List<LearningItem> = candidates,
    ): Map<String, ItemProgress> {
        val today = epochDay(nowMillis)
        // Candidate ids are added so that, with a narrower library, the candidates' own progress
        // still counts toward slots and the daily quota.
        val libraryIds = library.mapTo(HashSet()) { it.id }.also { it += candidates.map(LearningItem::id) }
        val items = progressById.values.filter { it.itemId in libraryIds }

        val inSet = items.filter { it.state.inWorkingSet }.mapTo(HashSet()) { it.itemId }
        // This counts every item introduced on today's epoch day whatever its current state, so
        // leaving the working set does not free the daily quota.
        val introducedToday = items.count {
            it.introducedAtMillis != null && epochDay(it.introducedAtMillis) == today
        }
        val remainingSlots = settings.workingSetSize - inSet.size
        val remainingDaily = settings.newItemsPerDay - introducedToday
        // For example, workingSetSize 20 with 17 in set gives 3 slots, and newItemsPerDay 10 with
        // 9 introduced today gives 1, so capacity is 1; either value can be negative, hence the <=
        // 0 check.
        val capacity = min(remainingSlots, remainingDaily)
        if (capacity <= 0) return emptyMap()

        val newCandidates = candidates.filter {
            // Items with no progress entry count as new.
            progressById[it.id]?.state.let { state -> state == null || state == LearningState.NEW }
        }

        val picked = when (settings.newItemOrder) {
            NewItemOrder.SMART -> picker.pick(
                candidates = newCandidates,
                count = capacity,
                // Элементы библиотеки, уже находящиеся в рабочем наборе.
                workingSet = library.filter { it.id in inSet },
                library = library,
                progressById = progressById,
                settings = settings,
                random = random,
            )
            NewItemOrder.RANDOM -> newCandidates.shuffled(random).take(capacity)
            NewItemOrder.IN_SET_ORDER -> newCandidates.take(capacity)
        }

        return picked.associate { item ->
            val current = progressById[item.id] ?: ItemProgress(itemId = item.id)
            item.id to current.copy(
                state = LearningState.LEARNING,
                introducedAtMillis = nowMillis,
            )
        }
    }

    /** Счётчики состояний элементов набора. */
    fun summary(
        setItemIds: List<String>,
        progressById: Map<String, ItemProgress>,
        nowMillis: Long,
    ): SetSummary {
        val items = setItemIds.map { progressById[it] ?: ItemProgress(itemId = it) }
        return SetSummary(
            total = items.size,
            new = items.count { it.state == LearningState.NEW },
            learning = items.count { it.state.inWorkingSet },
            review = items.count { it.state == LearningState.REVIEW },
            dueReviews = items.count { it.state == LearningState.REVIEW && (it.dueAtMillis ?: Long.MAX_VALUE) <= nowMillis },
            suspended = items.count { it.state == LearningState.SUSPENDED },
            negativeScore = items.count { it.score < 0.0 },
        )
    }
}
