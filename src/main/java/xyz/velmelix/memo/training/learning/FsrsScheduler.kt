/*
 * Turns review grades into FSRS memory states, with stability in days and difficulty from 1 to 10,
 * and turns stability into review intervals. Callers start an item with initial, recognized or
 * known, then pass each later review through next with the days since the previous review, and
 * intervalDays picks the wait. Every formula reads the shared weight vector by index. Stability is
 * floored at MIN_STABILITY so the forgetting curve never divides by zero.
 */
package xyz.velmelix.memo.training.learning

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong

class FsrsScheduler(
    private val params: FsrsParameters = FsrsParameters.DEFAULT,
) {
    private val w get() = params.w

    /**
     * Probability of recalling an item t days after its last review, given stability s.
     * FSRS power forgetting curve: R(t,s) = (1 + 19/81 · t/s)^-0.5 — equals 0.9 when t == s.
     */
    fun retrievability(
        stability: Double,
        elapsedDays: Double,
    ): Double = (1.0 + FACTOR * elapsedDays / stability).pow(DECAY)

    /** Days until R has fallen to [desiredRetention], clamped to [1, maxIntervalDays]. */
    fun intervalDays(
        stability: Double,
        desiredRetention: Double,
        maxIntervalDays: Int,
    ): Long {
        // Inverts the forgetting curve: at desiredRetention 0.9 the bracket equals FACTOR, so raw
        // equals stability; for example, stability 3.4 gives 3 days, and the clamp keeps at least
        // one day.
        val raw = stability / FACTOR * (desiredRetention.pow(1.0 / DECAY) - 1.0)
        return raw.roundToLong().coerceIn(1L, maxIntervalDays.toLong())
    }

    /** Memory state for a first review graded [grade]. */
    fun initial(grade: Grade): MemoryState = MemoryState(initialStability(grade), initialDifficulty(grade))

    /**
     * Recognition: an existing state gets the stability of a same-day Good recall (difficulty
     * unchanged); a new item starts from the first-seen Good state.
     */
    fun recognized(state: MemoryState?): MemoryState {
        // A same-day Good grows stability by a damped factor and never shrinks it.
        if (state != null) return state.copy(stability = shortTermStability(state.stability, Grade.GOOD).coerceAtLeast(MIN_STABILITY))
        return initial(Grade.GOOD)
    }

    /**
     * "Known": the user asserts the item is already in memory. Never weakens prior memory (max of
     * existing stability and [Grade.EASY]'s initial value) and is never harder than Easy.
     */
    fun known(state: MemoryState?): MemoryState {
        // Known takes the stronger of the existing memory and Easy's initial memory in both
        // fields.
        val easy = initial(Grade.EASY)
        if (state != null) {
            return state.copy(
                stability = max(state.stability, easy.stability),
                difficulty = kotlin.math.min(state.difficulty, easy.difficulty),
            )
        }
        return easy
    }

    /** Memory state after [grade], [elapsedDays] days after the previous review. */
    fun next(
        state: MemoryState,
        grade: Grade,
        elapsedDays: Long,
    ): MemoryState {
        // The stability formulas below use the old difficulty, not this updated value.
        val difficulty = nextDifficulty(state.difficulty, grade)
        val stability =
            when {
                // Same-day review: short-term stability update, no retrievability term.
                elapsedDays <= 0 -> shortTermStability(state.stability, grade)
                else -> {
                    val r = retrievability(state.stability, elapsedDays.toDouble())
                    if (grade == Grade.AGAIN) {
                        forgetStability(state.difficulty, state.stability, r)
                    } else {
                        recallStability(state.difficulty, state.stability, r, grade)
                    }
                }
            }
        // The floor keeps stability positive, so later retrievability calls never divide by zero.
        return MemoryState(stability.coerceAtLeast(MIN_STABILITY), difficulty)
    }

    /**
     * Grade value minus one picks w[0] for Again through w[3] for Easy.
     */
    private fun initialStability(grade: Grade): Double = w[grade.value - 1].coerceAtLeast(MIN_STABILITY)

    private fun initialDifficulty(grade: Grade): Double = clampDifficulty(w[4] - exp(w[5] * (grade.value - 1)) + 1.0)

    private fun nextDifficulty(
        d: Double,
        grade: Grade,
    ): Double {
        // Again raises difficulty by 2·w[6], Hard raises it by w[6], Good leaves it unchanged, and
        // Easy lowers it by w[6].
        val delta = -w[6] * (grade.value - 3)
        // The (10 - d)/9 factor shrinks steps near the top, so at d = 10 the step vanishes.
        val linearDamped = d + delta * (10.0 - d) / 9.0
        // Mean reversion toward D0(Easy) keeps easy items from sticking at minimum difficulty.
        val meanReverted = w[7] * initialDifficulty(Grade.EASY) + (1.0 - w[7]) * linearDamped
        return clampDifficulty(meanReverted)
    }

    private fun recallStability(
        d: Double,
        s: Double,
        r: Double,
        grade: Grade,
    ): Double {
        // Only Hard and Easy scale the growth term; lower retrievability at review time and lower
        // difficulty both give larger gains.
        val hardPenalty = if (grade == Grade.HARD) w[15] else 1.0
        val easyBonus = if (grade == Grade.EASY) w[16] else 1.0
        return s *
            (
                1.0 +
                    exp(w[8]) *
                    (11.0 - d) *
                    s.pow(-w[9]) *
                    (exp(w[10] * (1.0 - r)) - 1.0) *
                    hardPenalty *
                    easyBonus
            )
    }

    private fun forgetStability(
        d: Double,
        s: Double,
        r: Double,
    ): Double {
        val forgotten = w[11] * d.pow(-w[12]) * ((s + 1.0).pow(w[13]) - 1.0) * exp(w[14] * (1.0 - r))
        // A lapse never yields *more* stability than the item already had.
        return minOf(forgotten, s / exp(w[17] * w[18]))
    }

    private fun shortTermStability(
        s: Double,
        grade: Grade,
    ): Double {
        val increase = exp(w[17] * (grade.value - 3 + w[18]))
        // Again and Hard apply the factor directly and may shrink stability; Good and Easy never
        // go below s, and the s^-SAME_DAY_DAMPING term makes large stabilities grow less.
        return if (grade.value < Grade.GOOD.value) s * increase else s * max(1.0, increase * s.pow(-SAME_DAY_DAMPING))
    }

    private fun clampDifficulty(d: Double): Double = max(1.0, minOf(10.0, d))

    companion object {
        private const val MIN_STABILITY = 0.01

        // FSRS-5 power-curve constants: R(t,s) = (1 + FACTOR·t/s)^DECAY, chosen so R(s, s) = 0.9.
        const val DECAY = -0.5

        /** = 0.9^(1/DECAY) - 1 = 19/81. */
        const val FACTOR = 0.2345679012345679

        const val SAME_DAY_DAMPING = 0.1542
    }
}
