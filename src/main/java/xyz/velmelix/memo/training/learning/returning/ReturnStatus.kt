/*
 * Carries what is shown about a set's return period. isReturning follows the phase's
 * pausesNewItems flag, and NONE applies when there is no period.
 */
package xyz.velmelix.memo.training.learning.returning

data class ReturnStatus(
    val phase: ReturnPhase,
    val backlog: Int = 0,
    val warmUpCards: Int = 0,
    val warmUpMinutes: Int = 0,
    val daysLeft: Int = 0,
    val minutesPerDay: Int = 0,
    val capUsed: Boolean = false,
    val canSpread: Boolean = false,
    val progress: Float = 0f,
    val caughtUpNotice: Boolean = false,
) {
    val isReturning: Boolean get() = phase.pausesNewItems

    companion object {
        val NONE = ReturnStatus(phase = ReturnPhase.NONE)
    }
}
