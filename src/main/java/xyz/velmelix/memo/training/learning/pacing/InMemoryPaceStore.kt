/*
 * Holds pace history per set id in a map and the advisor's flags as plain properties, so nothing
 * outlives the instance.
 */
package xyz.velmelix.memo.training.learning.pacing

import xyz.velmelix.memo.training.learning.LearningPace

/** A [PaceStore] that keeps everything in memory. */
class InMemoryPaceStore : PaceStore {
    private val days = mutableMapOf<String, List<PaceDay>>()

    /**
     * An unknown set id reads as an empty list.
     */
    override fun days(setId: String): List<PaceDay> = days[setId] ?: emptyList()

    override fun saveDays(setId: String, days: List<PaceDay>) {
        this.days[setId] = days
    }

    override var simulated: PaceReason? = null
    override var dismissedDay: Long? = null
    override var lastPace: LearningPace? = null
    override var paceChangedDay: Long? = null
}
