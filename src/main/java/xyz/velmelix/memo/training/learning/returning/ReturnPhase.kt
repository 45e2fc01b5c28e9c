/*
 * Lists the stages of the returning flow for a set and derives, from the stage alone, whether new
 * items are held back.
 */
package xyz.velmelix.memo.training.learning.returning

/** Where the returning behavior stands for a set. */
enum class ReturnPhase {
    /** No returning behavior. */
    NONE,

    /** The greeting after a break. */
    GREETING,

    /** The warm-up day. */
    WARM_UP,

    /** Working through the backlog. */
    CATCHING_UP,

    /** The backlog is cleared. */
    CAUGHT_UP,
    /**
     * The semicolon ends the constants so the property can follow.
     */
    ;

    /** Whether new items are paused: during the warm-up and while catching up. */
    val pausesNewItems: Boolean get() = this == WARM_UP || this == CATCHING_UP
}
