/*
 * Maps each single-token WORD item's text to a known flag and scores a phrase by the share of its
 * distinct tracked tokens that are known, matching unlisted word forms by trimmed stems.
 */
package xyz.velmelix.memo.training.learning

import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType

/**
 * Набор слов пользователя с флагом «выучено» по словарному состоянию
 * слова (review/relearning). В карту попадают только WORD-элементы из
 * одного токена; слова в других состояниях хранятся с флагом false.
 */
class Vocabulary(
    library: List<LearningItem>,
    progressById: Map<String, ItemProgress>,
) {
    private val words: Map<String, Boolean> = buildMap {
        for (item in library) {
            if (item.type != LearningItemType.WORD) continue
            val tokens = ItemText.tokens(item.front)
            if (tokens.size != 1) continue
            val known = progressById[item.id]?.state?.let { it in KNOWN_STATES } ?: false
            // Several items can share one token; OR-ing keeps the word known if any of them is
            // known.
            this[tokens[0]] = (this[tokens[0]] ?: false) || known
        }
    }

    /**
     * Доля знакомых слов во фразе; null, если ни одного слова фразы нет
     * в корпусе. Словоформу, которой нет в корпусе, ищем по основе:
     * убираем одну или две хвостовые буквы, пока основа не короче [MIN_STEM].
     */
    fun coverage(phrase: LearningItem): Double? {
        val tracked = ItemText.tokens(phrase.front)
            .distinct()
            .mapNotNull { lookup(it) }
        if (tracked.isEmpty()) return null
        // For example, 4 distinct tracked tokens with 3 known give 3 / 4 = 0.75; distinct() makes
        // a repeated token count once.
        return tracked.count { it }.toDouble() / tracked.size
    }

    private fun lookup(token: String): Boolean? {
        words[token]?.let { return it }
        // cut is 1 or 2, so with MIN_STEM 4 a 5-letter token tries only its 4-letter stem, because
        // the 3-letter stem stops the loop.
        for (cut in 1 until 3) {
            val stem = token.dropLast(cut)
            if (stem.length < MIN_STEM) break
            words[stem]?.let { return it }
        }
        return null
    }

    private companion object {
        val KNOWN_STATES = setOf(LearningState.REVIEW, LearningState.RELEARNING)
        const val MIN_STEM = 4
    }
}
