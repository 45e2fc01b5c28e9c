/*
 * Lists item learning states; only LEARNING and RELEARNING count as in the working set.
 */
package xyz.velmelix.memo.training.learning

/**
 * Explicit learning states of an item.
 */
enum class LearningState {
    NEW,
    LEARNING,
    REVIEW,
    RELEARNING,
    SUSPENDED;

    /** The steps-in-flight states a training session must keep cycling its working set through. */
    val inWorkingSet: Boolean get() = this == LEARNING || this == RELEARNING
}
