/*
 * Checks FsrsScheduler's basic behaviour. A first GOOD answer starts with more stability than
 * AGAIN, a later recall grows stability and a forget shrinks it. Retrievability at equal arguments
 * is 0.9, and intervals are clamped between 1 day and the cap.
 */
package xyz.velmelix.memo.training.learning

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FsrsSchedulerTest {
  private val fsrs = FsrsScheduler()

  @Test
  fun recallGrowsStabilityAndAForgetShrinksIt() {
    val start = fsrs.initial(Grade.GOOD)
    assertTrue(fsrs.initial(Grade.AGAIN).stability < start.stability)
    assertTrue(fsrs.next(start, Grade.GOOD, 3).stability > start.stability)
    assertTrue(fsrs.next(start, Grade.AGAIN, 3).stability < start.stability)
    // With both arguments 5.0 the retrievability is exactly 0.9.
    assertEquals(0.9, fsrs.retrievability(5.0, 5.0), 1e-9)
    // A tiny stability still gives at least one day, and a huge one is capped at the 365 passed
    // in.
    assertEquals(1L, fsrs.intervalDays(0.1, 0.9, 365))
    assertEquals(365L, fsrs.intervalDays(10_000.0, 0.9, 365))
  }
}
