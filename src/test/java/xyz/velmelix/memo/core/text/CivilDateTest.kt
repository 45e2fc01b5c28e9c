/*
 * Checks civilDate against epochDayOf by converting instants around a year boundary, a leap day
 * and just before the epoch, then converting the dates back. It also checks that daysBetween
 * counts UTC midnights crossed.
 */
package xyz.velmelix.memo.core.text

import kotlin.test.Test
import kotlin.test.assertEquals
import xyz.velmelix.memo.feature.update.domain.epochDayOf
import xyz.velmelix.memo.training.learning.DAY_MILLIS

class CivilDateTest {
  /**
   * Formats a CivilDate as year-month-day with zero padding, the form epochDayOf parses.
   */
  private fun iso(d: CivilDate) = "%04d-%02d-%02d".format(d.year, d.month, d.day)

  @Test
  fun datesTurnIntoCivilDatesAndBackAcrossAYearBoundary() {
    val newYear = epochDayOf("2025-01-01")!! * DAY_MILLIS
    assertEquals(CivilDate(2024, 12, 31), civilDate(newYear - 1))
    assertEquals(CivilDate(2025, 1, 1), newYear.civilDate())
    assertEquals(CivilDate(2024, 2, 29), civilDate(newYear - 307 * DAY_MILLIS))
    // One millisecond before the epoch is still the previous day: floorDiv gives day -1 there,
    // where plain division would give 0.
    assertEquals(CivilDate(1969, 12, 31), civilDate(-1))
    for (millis in listOf(newYear - 1, newYear, newYear - 307 * DAY_MILLIS, -1L)) {
      assertEquals(millis.floorDiv(DAY_MILLIS), epochDayOf(iso(civilDate(millis))))
    }
    // Days are counted between UTC midnights, not in 24-hour spans.
    assertEquals(1, daysBetween(newYear - 1, newYear))
    assertEquals(-1, daysBetween(newYear, newYear - 1))
  }
}
