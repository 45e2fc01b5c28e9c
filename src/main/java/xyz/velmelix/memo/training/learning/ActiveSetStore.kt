/*
 * Holds which set is active and when each set was activated.
 */
package xyz.velmelix.memo.training.learning

/**
 * The currently active set, plus per-set activation timestamps.
 */
interface ActiveSetStore {
    var activeSetId: String?
    var activatedAt: Map<String, Long>
}
