/*
 * Drives TrainingSessionModel end to end through a LearningFixture, which pairs a real
 * LearningService over SQL storage in a temporary directory with a clock the test controls. Each
 * test opens a session with start or again. It then plays cards through the model's input methods
 * (typing, submit, pick, tiles, hints) and calls next to move on. Results are read from
 * model.state and from the repository's progress and review log. The fixture and model are lazy
 * because JUnit injects the TempDir path only after the class is constructed.
 */
package xyz.velmelix.memo.feature.training.presentation

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.core.ui.text.UiText
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.AnswerInput
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.InputMode
import xyz.velmelix.memo.training.learning.LearningFixture
import xyz.velmelix.memo.training.learning.LearningSettings
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.ItemProgress

class TrainingSessionModelTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The tests' card counts and order depend on these settings: a working set of 3 and six cards
     * per write-translation session.
     */
    private val fixture by lazy { LearningFixture(dir, LearningSettings(workingSetSize = 3, sessionLengths = mapOf(TrainingMode.WRITE_TRANSLATION to 6))) }
    /**
     * Collects every (mode, input) pair the model reports through its last constructor argument;
     * the tile test expects exactly one entry after a single switch to the keyboard.
     */
    private val inputModes = mutableListOf<Pair<TrainingMode, InputMode>>()
    private val model by lazy { TrainingSessionModel(fixture.service, { fixture.now }) { mode, input -> inputModes += mode to input } }

    /**
     * Fails the test if the message is null or is not a resource text.
     */
    private fun key(text: UiText?) = (text as UiText.Res).resource.key

    /** Answers the card on screen: right, or wrong by picking/typing something else. */
    private fun answer(right: Boolean) {
        val card = model.state.card!!
        // For a pick card this takes the first option whose correct flag equals right, so right =
        // false always picks a wrong option.
        if (card.isPick) model.pick(card.options.indexOfFirst { it.correct == right })
        else if (right) model.onAnswerChange(card.accepted.first()) else { model.onAnswerChange("zzz"); model.submit() }
        // Every branch must leave feedback on screen before next is called.
        assertNotNull(model.state.feedback)
        model.next()
    }

    @Test
    fun dailySessionMixesDueReviewsAndNewCardsAndBringsAMissBack() {
        val items = fixture.words(5)
        // w1 becomes a review due now, last answered five days ago.
        fixture.reviews(items.take(1))
        // w2 is a learning card whose score of 40 is above the 35 mentioned below.
        fixture.repository.saveItemProgress(listOf(ItemProgress("w2", LearningState.LEARNING, score = 40.0)))
        // With no dictation voice, no dictation cards can be chosen.
        assertTrue(model.start(items, dictationAvailable = false))

        val shown = mutableListOf<Pair<String, TrainingMode>>()
        var missed: String? = null
        while (!model.state.finished) {
            val card = model.state.card!!
            shown += card.itemId to card.mode
            // Only the first pick card is missed, so exactly one item is answered wrong in the
            // whole session.
            val miss = missed == null && card.isPick
            if (miss) missed = card.itemId
            answer(right = !miss)
        }
        // The due review comes first and is asked in writing, as is the learning card past score 35;
        // the new cards come as a pick.
        assertEquals("w1" to TrainingMode.WRITE_TRANSLATION, shown.first())
        assertTrue(shown.filter { it.first == "w2" }.all { it.second == TrainingMode.WRITE_TRANSLATION })
        assertTrue(shown.filter { it.first !in setOf("w1", "w2") }.all { it.second == TrainingMode.PICK_ANSWER })
        // The missed item comes back at least once more in the same session.
        assertTrue(shown.count { it.first == missed } >= 2)
        // The review is rescheduled by FSRS and logged with the state it had.
        val review = fixture.service.progress().getValue("w1")
        assertTrue(review.dueAtMillis!! > fixture.now)
        assertEquals(LearningState.REVIEW, fixture.repository.reviewLogForItem("w1").single().stateBefore)
        assertEquals(Grade.AGAIN, fixture.repository.reviewLogForItem(missed!!).first().grade)
        assertEquals("status_session_complete", key(model.state.message))
        // state.missed holds fronts, so each is mapped back to its item id for the comparison.
        assertEquals(listOf(missed), model.state.missed.map { f -> items.first { it.front == f }.id })
    }

    @Test
    fun writingPickBuildAndDictation() {
        val items = fixture.words(6)
        // Writing only: a hint shows the first letter, an exact answer ends the card, and the grade
        // counts the hint as a mistake.
        assertTrue(model.start(items, TrainingMode.WRITE_TRANSLATION, writeOnly = true))
        val written = model.state.card!!
        // The hint fills in the first letter, e.g. "a" for an accepted answer "abc".
        model.hint()
        assertEquals(written.accepted.first().take(1), model.state.answer)
        model.onAnswerChange(written.accepted.first())
        assertEquals(true, model.state.feedback?.correct)
        assertEquals(Grade.HARD, fixture.repository.reviewLogForItem(written.itemId).last().grade)
        model.next()
        // Wrong text alone does not end the card; the following submit does.
        model.onAnswerChange("qqqqqqq")
        model.submit()
        assertEquals(false, model.state.feedback?.correct)

        // Choice: a right pick moves on by itself, a wrong one does not.
        assertTrue(model.start(items, TrainingMode.PICK_ANSWER))
        val pick = model.state.card!!
        assertTrue(pick.options.size >= TrainingSessionModel.MIN_PICK_OPTIONS)
        model.pick(pick.options.indexOfFirst { it.correct })
        assertEquals(true, model.state.feedback?.autoAdvance)

        // Dictation needs a voice for the set's language; the translation costs a hint.
        assertFalse(model.start(items, TrainingMode.DICTATION, dictationAvailable = false))
        assertTrue(model.start(items, TrainingMode.DICTATION, dictationAvailable = true))
        assertTrue(model.state.card!!.isDictation)
        // Showing the translation is charged as a hint, which is why hintsUsed becomes 1.
        model.showTranslation()
        assertTrue(model.state.translationShown)
        assertEquals(1, model.state.hintsUsed)
    }

    @Test
    fun buildFromTilesChoosesMovesRemovesAndSwitchesToTheKeyboard() {
        // Each phrase has a three-word front ("a b1 c1") and a two-word back.
        val items = fixture.items((1..4).map { LearningItem("p$it", LearningItemType.PHRASE, "a b$it c$it", "x$it y$it") })
        assertTrue(model.start(items, TrainingMode.BUILD_SENTENCE))
        val card = model.state.card!!
        assertEquals(AnswerInput.TILES, model.state.input)
        val words = card.accepted.first().split(" ")
        // Each word is matched to the first tile with that text, so two tiles with the same word
        // would map to the same id.
        val ids = words.map { w -> card.tiles.first { it.text == w }.id }
        // Tiles are chosen in the order w1, w0, w2; moving position 1 to 0 then gives w0, w1, w2,
        // the accepted order.
        model.chooseTile(ids[1]); model.chooseTile(ids[0]); model.chooseTile(ids[2])
        model.moveTile(1, 0)
        assertEquals(words, model.state.chosenWords)
        // removeLastTile leaves [w0, w1], and removeTile(0) then leaves [w1].
        model.removeLastTile()
        model.removeTile(0)
        assertEquals(words.subList(1, 2), model.state.chosenWords)
        // Switching to the keyboard carries the chosen words into the typed answer and reports the
        // new input mode once.
        model.toggleInput()
        assertEquals(AnswerInput.KEYBOARD, model.state.input)
        assertEquals(words[1], model.state.answer)
        assertEquals(TrainingMode.BUILD_SENTENCE to InputMode.KEYBOARD, inputModes.single())
        // Back on tiles, choosing every tile in order and submitting is graded correct with no
        // tile mistakes.
        model.toggleInput()
        ids.forEach(model::chooseTile)
        model.submit()
        assertEquals(true, model.state.feedback?.correct)
        assertEquals(0, model.state.tileCheck?.mistakes)
    }

    @Test
    fun markKnownAndDontLearnUndoAndTrainAgain() {
        val items = fixture.words(5)
        assertTrue(model.start(items, TrainingMode.WRITE_TRANSLATION, writeOnly = true))
        val first = model.state.card!!.itemId
        // Marking the card known moves it straight to REVIEW and shows the "known" status.
        model.markKnown()
        assertEquals(LearningState.REVIEW, fixture.service.progress().getValue(first).state)
        assertEquals("status_known", key(model.state.message))
        // Undo returns the item to LEARNING and puts the same card back on screen.
        model.undoExclusion()
        assertEquals(LearningState.LEARNING, fixture.service.progress().getValue(first).state)
        assertEquals(first, model.state.card?.itemId)
        model.dontLearn()
        assertEquals(LearningState.SUSPENDED, fixture.service.progress().getValue(first).state)
        model.undoExclusion()
        assertEquals(LearningState.LEARNING, fixture.service.progress().getValue(first).state)

        // The first card is answered wrong and all the others right, so exactly one item is
        // missed.
        var missed: String? = null
        while (!model.state.finished) {
            if (missed == null) missed = model.state.card!!.itemId
            answer(right = model.state.card!!.itemId != missed)
        }
        // again restarts with only the missed item, as a pick card, with no feedback left over.
        assertTrue(model.again(items))
        assertEquals(TrainingMode.PICK_ANSWER, model.state.training)
        assertEquals(missed, model.state.card?.itemId)
        assertNull(model.state.feedback)
    }

    @Test
    fun mistakesCountEvenWhenCorrectedAndDictationForgivesOnlyDiacritics() {
        val items = fixture.words(4)
        assertTrue(model.start(items, TrainingMode.WRITE_TRANSLATION, writeOnly = true))
        // One wrong letter typed and then corrected still makes the answer HARD; three make it AGAIN.
        val first = model.state.card!!
        val answer = first.accepted.first()
        // Inserts a wrong letter before the last one, e.g. "abc" becomes "abXc"; the correction on
        // the next line still counts that mistake.
        model.onAnswerChange(answer.dropLast(1) + "X" + answer.last())
        model.onAnswerChange(answer)
        assertEquals(Grade.HARD, fixture.repository.reviewLogForItem(first.itemId).last().grade)
        model.next()
        val second = model.state.card!!
        // Three replaced letters plus one extra letter, e.g. "hello" becomes "XXXloY".
        model.onAnswerChange("XXX" + second.accepted.first().drop(3) + "Y")
        model.onAnswerChange(second.accepted.first())
        assertEquals(true, model.state.feedback?.correct)
        assertEquals(Grade.AGAIN, fixture.repository.reviewLogForItem(second.itemId).last().grade)

        val accented = fixture.items(listOf(LearningItem("c1", LearningItemType.WORD, "café", "coffee"), LearningItem("c2", LearningItemType.WORD, "niño", "child")))
        assertTrue(model.start(accented, TrainingMode.DICTATION, dictationAvailable = true))
        val word = model.state.card!!.accepted.first()
        // Dictation accepts the answer without its accents but sets showExpected so the accented
        // spelling is shown.
        model.onAnswerChange(word.replace('é', 'e').replace('ñ', 'n'))
        model.submit()
        assertEquals(true, model.state.feedback?.correct)
        assertEquals(true, model.state.feedback?.showExpected)
        model.next()
        // Any other wrong text is still graded incorrect in dictation.
        model.onAnswerChange("zz")
        model.submit()
        assertEquals(false, model.state.feedback?.correct)
    }
}
