package xyz.velmelix.memo.training.learning.returning

/** Why a catch-up ended. */
enum class ReturnEndReason {
    /** The backlog cleared. */
    CAUGHT_UP,

    /** The learner dismissed the catch-up. */
    DISMISSED,

    /** The catch-up ran out of time. */
    TIME_LIMIT,

    /** A new break started. */
    NEW_BREAK,
}
