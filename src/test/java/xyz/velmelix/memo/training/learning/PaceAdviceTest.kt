/*
 * Seeds a week of mostly failed reviews, then checks that the service suggests an easier pace for
 * low accuracy. It also checks that the suggestion can be applied and reverted through the
 * fixture's settings, and that dismissing it stops further advice.
 */
package xyz.velmelix.memo.training.learning

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.training.learning.pacing.PaceReason

class PaceAdviceTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun lowAccuracySuggestsALowerPaceThatCanBeAppliedUndoneOrDismissed() {
        val fixture = LearningFixture(dir)
        val items = fixture.words(8)
        // A week of reviews, three in four of them wrong.
        for (day in 0 until 7) for ((i, item) in items.withIndex()) {
            // With 8 items, i % 4 == 0 holds only at indices 0 and 4, so each day logs 2 GOOD and
            // 6 AGAIN, or 14 right out of 56 over the week.
            fixture.repository.appendReviewLog(
                ReviewLogEntry(
                    item.id, fixture.now - day * DAY, TrainingMode.WRITE_TRANSLATION,
                    if (i % 4 == 0) Grade.GOOD else Grade.AGAIN, LearningState.REVIEW, 3, -8.0,
                ),
            )
        }
        val advice = fixture.service.paceAdvice(items)!!
        assertEquals(PaceReason.LOW_ACCURACY, advice.reason)
        assertEquals(LearningPace.EASY, advice.suggested)

        // Applying changes the pace settings; undo restores the pace it replaced.
        val from = fixture.settings.pace
        fixture.settings = fixture.settings.withPace(advice.suggested)
        assertEquals(LearningPace.EASY.workingSetSize, fixture.service.settings.workingSetSize)
        fixture.settings = fixture.settings.withPace(from)
        // Restoring from gives NORMAL, so the fixture starts at NORMAL, and service.settings
        // follows each reassignment of fixture.settings.
        assertEquals(LearningPace.NORMAL, fixture.service.settings.pace)

        fixture.service.dismissPaceAdvice()
        assertNull(fixture.service.paceAdvice(items))
    }
}
