/*
 * Plays MatchModel boards over a LearningFixture, making one wrong pair and then matching every
 * remaining pair board by board. It checks the mistake counters, that the review log grades the
 * blamed item AGAIN, and that playing again replays only that item.
 */
package xyz.velmelix.memo.feature.match.presentation

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.LearningFixture

class MatchModelTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun boardsMistakesAndPlayAgain() {
        val fixture = LearningFixture(dir)
        val items = fixture.words(8)
        val model = MatchModel(fixture.service) { fixture.now }
        assertTrue(model.start(items, dictationAvailable = false))
        // Eight words fill at least two boards.
        assertTrue(model.state.boards >= 2)

        // One wrong pair on the first board, then every pair on every board.
        val blamed = model.state.left[0].itemId
        model.tap(MatchSide.LEFT, 0)
        model.tap(MatchSide.RIGHT, model.state.right.indexOfFirst { it.itemId != blamed })
        assertTrue(model.state.showingWrong)
        assertEquals(1, model.state.boardMistakes)
        // On each board, every left tile not yet DONE is tapped, then its matching right tile;
        // nextBoard follows once the board is complete.
        while (!model.state.finished) {
            for (i in model.state.left.indices) {
                val id = model.state.left[i].itemId
                if (model.state.left[i].state == MatchTileState.DONE) continue
                model.tap(MatchSide.LEFT, i)
                model.tap(MatchSide.RIGHT, model.state.right.indexOfFirst { it.itemId == id })
            }
            assertTrue(model.state.boardComplete)
            model.nextBoard()
        }
        assertEquals(model.state.total, model.state.matched)
        // Only the blamed item counts as matched with a mistake, and its first log entry is graded
        // AGAIN.
        assertEquals(1, model.state.withMistake)
        assertEquals(Grade.AGAIN, fixture.repository.reviewLogForItem(blamed).first().grade)

        // Play again replays only the missed pair.
        assertTrue(model.again(items))
        assertEquals(1, model.state.total)
        assertEquals(blamed, model.state.left.single().itemId)
    }
}
