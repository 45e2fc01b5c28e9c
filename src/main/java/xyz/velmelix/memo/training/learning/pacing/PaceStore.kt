/*
 * Declares persisted pacing state: day summaries read and written per set id, plus single
 * pace-change, last-pace, dismissal and simulated-reason fields that are not keyed by set.
 */
package xyz.velmelix.memo.training.learning.pacing

import xyz.velmelix.memo.training.learning.LearningPace

/** Persistent pacing state. */
interface PaceStore {
    fun days(setId: String): List<PaceDay>

    fun saveDays(
        setId: String,
        days: List<PaceDay>,
    )

    var paceChangedDay: Long?

    var lastPace: LearningPace?
    var dismissedDay: Long?

    /** Simulated pace reason; null when none is set. */
    var simulated: PaceReason?
}
