package xyz.velmelix.memo.feature.training.presentation

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.training.learning.DAY
import xyz.velmelix.memo.training.learning.LearningFixture
import xyz.velmelix.memo.training.learning.LearningSettings
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.returning.ReturnPhase

class ReturnSessionTest {
    @TempDir
    lateinit var dir: Path

    private val fixture by lazy { LearningFixture(dir, LearningSettings(maxReviewsPerDay = 4, sessionLengths = mapOf(TrainingMode.WRITE_TRANSLATION to 5))) }
    private val model by lazy { TrainingSessionModel(fixture.service, { fixture.now }) }
    private val items by lazy { fixture.words(60).also { fixture.reviews(it, dueDaysAgo = 1, reviewedDaysAgo = 10) } }

    private fun playSession(extraReviews: Boolean = false): Boolean {
        if (!model.start(items, extraReviews = extraReviews)) return false
        while (!model.state.finished) {
            model.onAnswerChange(model.state.card!!.accepted.first())
            model.next()
        }
        return true
    }

    private fun status() = fixture.service.returnStatus(items)

    @Test
    fun warmUpCatchingUpSpreadEndOneMoreSessionAndUndo() {
        // Ten days away with 60 due reviews: the first session is a warm-up of ten cards.
        assertEquals(ReturnPhase.WARM_UP, status().phase)
        assertTrue(playSession())
        assertEquals(10, model.state.answered)
        assertEquals(true, model.state.returnEnd?.warmUp)

        // The next day the backlog is caught up within the daily cap, then one more session is offered.
        fixture.now += DAY
        assertEquals(ReturnPhase.CATCHING_UP, status().phase)
        assertTrue(playSession())
        assertEquals(4, model.state.answered)
        assertFalse(model.start(items))
        assertTrue(playSession(extraReviews = true))
        assertEquals(41, status().backlog)

        // Spreading moves the reviews past a week of caps to later days; undo puts them back.
        val moved = fixture.service.spreadBacklog(items)
        assertEquals(41 - 28, moved.size)
        assertEquals(28, status().backlog)
        fixture.service.restoreAll(moved)
        assertEquals(41, status().backlog)

        // Ending the return goes back to normal sessions; undo resumes it.
        val ended = fixture.service.endReturn()
        assertEquals(ReturnPhase.NONE, status().phase)
        fixture.service.restoreReturn(ended)
        assertEquals(ReturnPhase.CATCHING_UP, status().phase)
    }
}
