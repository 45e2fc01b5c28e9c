/*
 * Immutable flashcard with front and back text, an optional example, tags, an owning set
 * ("default" unless given) and an optional learn-soon time.
 */
package xyz.velmelix.memo.training

import xyz.velmelix.memo.training.learning.LearningSet

data class LearningItem(
    val id: String,
    val type: LearningItemType,
    val front: String,
    val back: String,
    val example: String? = null,
    val tags: Set<String> = emptySet(),
    val setId: String = LearningSet.DEFAULT_SET_ID,
    val learnSoonAt: Long? = null,
)
