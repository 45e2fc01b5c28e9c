package xyz.velmelix.memo.core.reminders

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ReminderScheduleTest {
  @Test
  fun nextSlotFallsOnTheNextChosenDayAndTimeAndNoneWhenOff() {
    val schedule = ReminderSchedule(
      enabled = true,
      times = ReminderTimes.AtTimes(listOf(20 * 60, 8 * 60)),
      days = setOf(Weekday.MONDAY, Weekday.WEDNESDAY),
    )
    // Wednesday 19:00: 20:00 today is an hour away.
    assertEquals(60, schedule.minutesUntilNext(todayIso = 3, nowMinuteOfDay = 19 * 60))
    // Wednesday 20:00 exactly: the next is Monday 08:00, across the week's end.
    assertEquals(4 * 1440 + 12 * 60, schedule.minutesUntilNext(todayIso = 3, nowMinuteOfDay = 20 * 60))
    // Every two hours from 09:00 to 18:00, on Sunday (not chosen) at 17:30: Monday at 09:00.
    val every = schedule.copy(times = ReminderTimes.Every(9 * 60, 18 * 60, 120))
    assertEquals(6 * 60 + 30 + 9 * 60, every.minutesUntilNext(todayIso = 7, nowMinuteOfDay = 17 * 60 + 30))
    assertNull(schedule.copy(enabled = false).minutesUntilNext(todayIso = 3, nowMinuteOfDay = 0))
  }

  @Test
  fun afterABreakTheReminderTakesTheReturnTitle() {
    val texts = ReminderTexts("Practice", "Words are due", "Reminders", returnTitle = "Come back", returnFromMillis = 1_000)
    assertEquals("Practice", texts.titleAt(999))
    assertEquals("Come back", texts.titleAt(1_000))
    assertEquals("Practice", texts.copy(returnFromMillis = null).titleAt(5_000))
  }
}
