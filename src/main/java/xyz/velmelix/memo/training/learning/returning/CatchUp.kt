/*
 * Computes catch-up figures as pure calculations with no shared state. The Long from answerMillis
 * is the per-card time that minutes takes, and the riskiest-first list that callers pass drives
 * both warmUp and spread.
 */
package xyz.velmelix.memo.training.learning.returning

/**
 * Catch-up arithmetic: forecasts, answer speed, effort in minutes, the
 * warm-up basket, spreading of overflow and progress. Holds no state.
 */
object CatchUp {
    /** The longest forecast, in days. */
    const val MAX_FORECAST_DAYS = 60

    /** Used when no answer time was measured. */
    const val DEFAULT_ANSWER_MILLIS = 10_000L
    private const val MIN_ANSWER_MILLIS = 4_000L
    private const val MAX_ANSWER_MILLIS = 30_000L

    /** First and last day offsets of the default spread window. */
    const val SPREAD_FIRST_DAY = 8
    const val SPREAD_LAST_DAY = 28

    /**
     * Days until the backlog falls to [exit]: today clears what remains of
     * [cap] after [reviewsDoneToday], then each following day adds its
     * [dueByDay] load and clears up to [cap]. Today is counted; the result
     * is capped at [MAX_FORECAST_DAYS].
     */
    fun forecastDays(
        backlog: Int,
        dueByDay: Map<Int, Int>,
        cap: Int,
        exit: Int,
        reviewsDoneToday: Int = 0,
    ): Int {
        // With no daily capacity the backlog can never shrink, so the longest forecast is
        // returned.
        if (cap <= 0) return MAX_FORECAST_DAYS
        // Example: backlog 100, cap 30, reviewsDoneToday 10, exit 0, no due loads gives 80 left
        // after today; 50, 20 and 0 follow, so the result is 4.
        var unseen = backlog - minOf(backlog, (cap - reviewsDoneToday).coerceAtLeast(0))
        var day = 0
        // Stopping at MAX_FORECAST_DAYS - 1 keeps day + 1 at or below the limit.
        while (unseen > exit && day < MAX_FORECAST_DAYS - 1) {
            day += 1
            unseen += dueByDay[day] ?: 0
            unseen -= minOf(unseen, cap)
        }
        return day + 1
    }

    /** Share of [startBacklog] already cleared, in 0..1; 1 when there was no backlog. */
    fun progress(startBacklog: Int, left: Int): Float =
        if (startBacklog <= 0) 1f else
            (1f - left.toFloat() / startBacklog).coerceIn(0f, 1f)

    /** The median positive answer time, clamped to a sane range — or [DEFAULT_ANSWER_MILLIS] when there is nothing measured. */
    fun answerMillis(durations: List<Long>): Long {
        val positive = durations.filter { it > 0 }.sorted()
        if (positive.isEmpty()) return DEFAULT_ANSWER_MILLIS
        // For an even count this takes the upper middle value, so [2, 4, 6, 8] gives 6.
        val median = positive[positive.size / 2]
        return median.coerceIn(MIN_ANSWER_MILLIS, MAX_ANSWER_MILLIS)
    }

    /**
     * The effort math behind a time figure: [cards] answered at
     * [answerMillis] each, rounded UP to whole [step]-minute units — one
     * card never rounds to zero — and never below one unit.
     */
    fun minutes(cards: Int, answerMillis: Long, step: Int): Int {
        if (cards <= 0) return 0
        // cards is widened to Long by the multiplication. Example: 7 cards at 10,000 ms is 70,000
        // ms, which rounds up to 2 minutes, and step 5 then gives 5.
        val actual = (cards * answerMillis + 59_999) / 60_000 // ceil to minute
        // The floor at step only matters when the raw time is 0, such as an answerMillis of 0.
        return (((actual + step - 1) / step) * step).toInt().coerceAtLeast(step)
    }

    /**
     * The warm-up basket: about 30% of the riskiest items and the rest from
     * the least risky end, interleaved two safe to one risky. [byRisk] is
     * ordered riskiest first.
     */
    fun <T> warmUp(byRisk: List<T>, cards: Int = ReturnRules.WARMUP_CARDS): List<T> {
        val n = minOf(cards, byRisk.size)
        if (n == 0) return emptyList()
        // For a 4-item list this gives 1 risky and 3 safe; the two slices never overlap because
        // they add up to n ≤ size.
        val riskyCount = (n * 3 + 5) / 10          // 30%, rounded: 10 → 3
        val risky = byRisk.take(riskyCount)
        val safe = byRisk.asReversed().take(n - riskyCount)
        return buildList {
            var s = 0; var r = 0
            // The loop cannot overshoot because risky plus safe hold exactly n items. Once the
            // risky items run out, safe items fill their slots.
            while (size < n) {                     // 2 confident : 1 at-risk
                repeat(2) { if (s < safe.size) add(safe[s++]) }
                if (r < risky.size) add(risky[r++]) else if (s < safe.size) add(safe[s++])
            }
        }
    }

    /**
     * Items beyond the first cap × 7 get due offsets spread from
     * [SPREAD_FIRST_DAY] onward in the given (riskiest-first) order.
     * Returns item → due offset in days; an empty map when nothing overflows.
     */
    fun <T> spread(byRisk: List<T>, cap: Int): Map<T, Int> {
        val threshold = cap * 7
        val overflow = byRisk.drop(threshold)
        if (overflow.isEmpty()) return emptyMap()
        val window = SPREAD_LAST_DAY - SPREAD_FIRST_DAY + 1
        // keep each day near half the cap; widen the window only when the
        // overflow is too large to fit at that rate
        val spreadCap = maxOf(1, cap / 2)
        // Example: cap 10 and 30 overflow items give spreadCap 5 and range 21, so offsets run from
        // 8 to 28. With 200 items, range becomes 40 and the last offset is 47.
        val range = maxOf(window, (overflow.size + spreadCap - 1) / spreadCap)
        val n = overflow.size
        return overflow.withIndex().associate { (i, item) ->
            item to SPREAD_FIRST_DAY + (i.toLong() * range / n).toInt()
        }
    }
}
