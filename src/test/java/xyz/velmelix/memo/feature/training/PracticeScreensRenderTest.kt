/*
 * Composes the training and flashcards screens offscreen at each stage of a session for four
 * training modes and for flashcards. Nothing is asserted about pixels: a step passes when
 * composing and drawing do not throw.
 */
package xyz.velmelix.memo.feature.training

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardsModel
import xyz.velmelix.memo.feature.flashcards.ui.FlashcardsScreen
import xyz.velmelix.memo.feature.training.presentation.TrainingSessionModel
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.AnswerInput
import xyz.velmelix.memo.training.learning.LearningFixture
import xyz.velmelix.memo.training.learning.TrainingMode

/** Every card shape, its feedback and the end of a session compose and draw without a display. */
class PracticeScreensRenderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Renders twice, once at start and once at 200,000,000 ns (200 ms), so timed effects advance;
     * use closes the scene afterwards.
     */
    private fun draw(content: @Composable () -> Unit) =
        ImageComposeScene(1000, 800).use { scene ->
            scene.setContent { MemoTheme(darkTheme = false, content = content) }
            scene.render()
            scene.render(200_000_000)
        }

    @Test
    fun trainingAndFlashcardsScreensDrawEachStep() {
        val fixture = LearningFixture(dir)
        // Six multi-word phrases with examples serve every mode.
        val items = fixture.items((1..6).map { LearningItem("p$it", LearningItemType.PHRASE, "a b$it c$it", "x$it y$it", example = "so a b$it c$it") })
        val model = TrainingSessionModel(fixture.service, { fixture.now })
        val screen = @Composable {
            TrainingScreen(model.state, "Set", false, model::onAnswerChange, model::submit, model::hint, model::pick, model::next,
                model::markKnown, model::dontLearn, {}, {})
        }
        // Pick cards take option 0, tile input picks the first tile, and any other card gets "zz"
        // typed, so each answer leads to a feedback state to draw.
        fun answer() {
            val card = model.state.card!!
            when {
                card.isPick -> model.pick(0)
                model.state.input == AnswerInput.TILES -> { model.chooseTile(card.tiles.first().id); model.submit() }
                else -> { model.onAnswerChange("zz"); model.submit() }
            }
        }
        // Each mode draws its first card, its feedback after one answer, and its end screen after
        // running to finished.
        for (mode in listOf(TrainingMode.WRITE_TRANSLATION, TrainingMode.PICK_ANSWER, TrainingMode.BUILD_SENTENCE, TrainingMode.DICTATION)) {
            // Only WRITE_TRANSLATION runs with writeOnly set.
            assertTrue(model.start(items, mode, writeOnly = mode == TrainingMode.WRITE_TRANSLATION, dictationAvailable = true))
            draw(screen)
            answer()
            draw(screen)
            while (!model.state.finished) {
                // Answers only while no feedback is showing, then advances.
                if (model.state.feedback == null) answer()
                model.next()
            }
            draw(screen)
        }
        val flashcards = FlashcardsModel(fixture.service) { fixture.now }
        val cards = @Composable {
            FlashcardsScreen(flashcards.state, "Set", false, flashcards::flip, flashcards::remember, flashcards::forget,
                flashcards::undoLast, { flashcards.restartMissed() }, {})
        }
        assertTrue(flashcards.start(items))
        flashcards.flip()
        draw(cards)
        // Forgets every card until the session ends, then draws the end of the flashcards session.
        while (!flashcards.state.finished) flashcards.forget()
        draw(cards)
    }
}
