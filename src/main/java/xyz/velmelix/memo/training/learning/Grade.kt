/*
 * Four ordered FSRS ratings whose value, 1 to 4, drives weight indexing and grade offsets.
 */
package xyz.velmelix.memo.training.learning

/**
 * FSRS rating; [value] indexes the scheduler's weights.
 */
enum class Grade(
    val value: Int,
) {
    AGAIN(1),
    HARD(2),
    GOOD(3),
    EASY(4),
    ;

    /** True for every grade except [AGAIN]. */
    val isCorrect: Boolean get() = this != AGAIN
}
