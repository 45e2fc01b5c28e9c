/*
 * Shared training constants: speech rates, allowed setting ranges, the default session length and
 * the default card direction for each mode.
 */
package xyz.velmelix.memo.training.learning

/** Speech rate used for slow dictation playback. */
const val DICTATION_SLOW_RATE = 0.6

/**
 * Closed range, so both 0.5 and 1.5 are allowed.
 */
val SPEECH_RATE_RANGE = 0.5..1.5

/**
 * Both ends are included, so 0 and 10 are valid.
 */
val HARD_MISTAKES_RANGE = 0..10

/** Allowed number of options in the pick-answer trainer. */
val PICK_OPTION_RANGE = 4..6

/** Allowed number of distractor tiles in sentence building. */
val TILE_DISTRACTOR_RANGE = 2..4

const val DEFAULT_SESSION_LENGTH = 20

/** Sentence building asks from the back side; every other mode from the front. */
fun defaultDirectionOf(mode: TrainingMode): CardDirection =
    if (mode == TrainingMode.BUILD_SENTENCE) CardDirection.BACK_TO_FRONT else CardDirection.FRONT_TO_BACK
