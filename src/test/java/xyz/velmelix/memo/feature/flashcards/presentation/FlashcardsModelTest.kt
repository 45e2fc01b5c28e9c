/*
 * Drives FlashcardsModel over a LearningFixture's service and clock through flip, remember,
 * forget, undo and replaying missed cards. It checks the score and review log each answer writes.
 * It also checks the helpers that pick a round's items from the working set or from an id list.
 */
package xyz.velmelix.memo.feature.flashcards.presentation

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.training.learning.LearningFixture
import xyz.velmelix.memo.training.learning.TrainingMode

class FlashcardsModelTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun flipRememberForgetUndoAndRestartTheMissed() {
        val fixture = LearningFixture(dir)
        val items = fixture.words(4)
        val model = FlashcardsModel(fixture.service) { fixture.now }
        assertTrue(model.start(items))
        // Four words give a total of 12, so total counts more cards than items.
        assertEquals(12, model.state.total)

        val first = model.state.card!!.itemId
        model.flip()
        assertTrue(model.state.flipped)
        model.remember()
        // After a flip, remembering scores knownPoints less hintPenalty from the flashcards
        // settings, and the review is logged under FLASHCARDS mode.
        val knownPoints = fixture.settings.flashcards.let { it.knownPoints - it.hintPenalty }
        assertEquals(knownPoints, fixture.service.progress().getValue(first).score)
        assertEquals(TrainingMode.FLASHCARDS, fixture.repository.reviewLogForItem(first).single().mode)

        val second = model.state.card!!.itemId
        model.forget()
        assertEquals(1, model.state.forgottenSwipes)
        // Undoing the forget shows that card again, resets the forgotten count, and leaves its
        // score absent or zero.
        model.undoLast()
        assertEquals(second, model.state.card?.itemId)
        assertEquals(0, model.state.forgottenSwipes)
        assertEquals(null, fixture.service.progress()[second]?.score?.takeIf { it != 0.0 })

        // Forgets every card of the second item and remembers the rest, so missed names only that
        // item and restartMissed replays only its cards.
        while (!model.state.finished) {
            if (model.state.card!!.itemId == second) model.forget() else model.remember()
        }
        assertEquals(listOf(items.first { it.id == second }.front), model.state.missed)
        assertTrue(model.restartMissed())
        assertEquals(setOf(second), generateSequence { model.state.card?.itemId?.also { model.remember() } }.toSet())
    }

    @Test
    fun roundsComeFromTheWorkingSetOrTheSetListInItsOrder() {
        val fixture = LearningFixture(dir)
        val items = fixture.words(5)
        fixture.service.startSession(items, setOf(TrainingMode.WRITE_TRANSLATION))
        // After a session starts on all five words, the working set holds all five.
        assertEquals(items.map { it.id }.toSet(), workingSetItems(items, fixture.service.progress()).map { it.id }.toSet())
        // visibleItems follows the given id order and drops the unknown id "x".
        assertEquals(listOf("w3", "w1"), visibleItems(items, listOf("w3", "x", "w1")).map { it.id })
    }
}
