/*
 * Runs one flashcard practice session over a list of learning items and publishes every change as
 * a new FlashcardsUiState through a Compose state holder. start builds a day-seeded plan and a
 * SessionQueue, and showCurrent turns the queue head into a FlashcardUi. Each swipe records the
 * answer with the LearningService, advances the queue with a grade, tracks missed items and
 * updates the counters. Before it changes anything, a swipe keeps one snapshot, so undoLast can
 * roll back exactly that swipe. All methods share the queue, the missed ids and the card timer,
 * and start must run before the others do anything useful.
 */
package xyz.velmelix.memo.feature.flashcards.presentation

import androidx.compose.runtime.mutableStateOf
import kotlin.math.abs
import kotlin.random.Random
import xyz.velmelix.memo.core.speech.speechText
import xyz.velmelix.memo.core.text.formatPoints
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.feature.training.presentation.answerVariants
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.status_swipe_forgotten
import xyz.velmelix.memo.resources.status_swipe_remembered
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.CardDirection
import xyz.velmelix.memo.training.learning.DAY_MILLIS
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.LearningService
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.PracticeOutcome
import xyz.velmelix.memo.training.learning.SessionQueue
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.planPracticeSession

/**
 * Drives a flashcard practice session: the card queue, swipes and undo,
 * recorded through the injected [LearningService].
 */
internal class FlashcardsModel(
    private val service: LearningService,
    private val clock: () -> Long,
) {
    /**
     * Backed by Compose snapshot state, so UI that reads state recomposes after each setState.
     */
    private val stateHolder = mutableStateOf(FlashcardsUiState())

    val state: FlashcardsUiState get() = stateHolder.value

    private var items: List<LearningItem> = emptyList()
    private var itemsById: Map<String, LearningItem> = emptyMap()
    private var queue = SessionQueue(emptyList())
    private var missedIds: List<String> = emptyList()
    /**
     * Clock time at which the current card appeared; a swipe measures its response time from here.
     */
    private var cardStartedAt = 0L
    /**
     * Holds at most one step, so only the latest swipe can be undone, and only once.
     */
    private var undo: Undo? = null
    /**
     * Bumped on every swipe, so two toasts with the same text still differ by id.
     */
    private var messageCounter = 0L

    private fun setState(state: FlashcardsUiState) {
        stateHolder.value = state
    }

    /** Starts a session over [trainingSet]; returns whether there is anything to practice. */
    fun start(trainingSet: List<LearningItem>): Boolean {
        // Duplicate ids keep only their first occurrence, which keeps the associateBy map
        // one-to-one.
        items = trainingSet.distinctBy(LearningItem::id)
        itemsById = items.associateBy(LearningItem::id)
        // The plan is seeded per day, so it stays stable within one day.
        val day = clock().floorDiv(DAY_MILLIS)
        // The item count is mixed into the seed: day 2 with 10 items gives seed 72, so sets of
        // different sizes get different orders on the same day.
        val generator = Random(day * 31 + items.size)
        val plan = planPracticeSession(items.map(LearningItem::id), service.settings, generator)
        queue = SessionQueue(plan)
        missedIds = emptyList()
        undo = null
        setState(
            FlashcardsUiState(
                remaining = queue.remaining,
                finished = queue.isFinished,
                // Distinct speech texts of all planned cards.
                sessionSpeech = queue.cards
                    .mapNotNull { itemsById[it.itemId]?.let(::speechText) }
                    .distinct()
            )
        )
        // This runs after the base state is set, so the card fields are copied on top of it; an
        // empty plan leaves card null.
        showCurrent()
        return !queue.isFinished
    }

    /** Restarts a session over just the cards missed in the previous one. */
    fun restartMissed(): Boolean =
        start(missedIds.mapNotNull(itemsById::get))

    /**
     * Does nothing without a card. hinted stays true after the first flip, so flipping back and
     * forth costs only one hint.
     */
    fun flip() {
        state.card ?: return
        setState(
            state.copy(
                flipped = !state.flipped,
                hinted = true,
                // Only the first flip of a card counts as a hint.
                hints = if (state.hinted) state.hints else state.hints + 1
            )
        )
    }

    fun remember() = swipe(remembered = true)
    fun forget() = swipe(remembered = false)

    /**
     * Reverts the recorded outcome in the service and restores the queue, the missed list and the
     * UI snapshot taken just before the swipe.
     */
    fun undoLast() {
        val last = undo ?: return
        undo = null
        service.undoPractice(last.outcome)
        queue = last.queue
        missedIds = last.missedIds
        setState(
            last.state.copy(
                message = null,
                canUndo = false
            )
        )
        // The timer restarts, so time spent before the undo does not count toward the next answer.
        cardStartedAt = clock()
    }

    fun messageShown() {
        setState(state.copy(message = null))
    }

    private fun swipe(remembered: Boolean) {
        val current = state.card ?: return
        // The elapsed time is measured from when showCurrent last ran, or from the last undo.
        val outcome = service.practice(
            itemId = current.itemId,
            remembered = remembered,
            flipped = state.hinted,
            durationMillis = clock() - cardStartedAt
        )
        // The snapshot is taken before the queue and the missed list change, and it has no toast,
        // so undoing never shows a stale message.
        undo = Undo(outcome, queue, missedIds, state.copy(message = null))
        queue = queue.answer(if (remembered) Grade.GOOD else Grade.AGAIN, service.settings)
        // An item enters the missed list once, at its first miss, which keeps the list in miss
        // order without duplicates.
        if (!remembered && current.itemId !in missedIds) missedIds = missedIds + current.itemId
        val earned = buildString {
            // A sign is added only for nonzero points: 5 shows as "+" and then formatPoints(5), −3
            // uses the minus sign character, and 0 has no sign.
            if (outcome.points > 0) append('+') else if (outcome.points < 0) append('−')
            append(formatPoints(abs(outcome.points)))
        }
        val message = FlashcardMessage(
            text = uiText(
                if (remembered) Res.string.status_swipe_remembered
                else Res.string.status_swipe_forgotten,
                earned
            ),
            id = ++messageCounter
        )
        setState(
            state.copy(
                message = message,
                canUndo = true,
                // Fronts of every card missed so far, in miss order.
                missed = missedIds.mapNotNull { itemsById[it]?.front },
                done = state.done + 1,
                remaining = queue.remaining,
                rememberedSwipes = state.rememberedSwipes + if (remembered) 1 else 0,
                forgottenSwipes = state.forgottenSwipes + if (remembered) 0 else 1,
                points = state.points + outcome.points
            )
        )
        // When the queue is empty, the card and preview are cleared and finished is set; otherwise
        // the new queue head is shown.
        if (queue.isFinished) setState(
            state.copy(card = null, next = null, flipped = false, hinted = false, finished = true)
        )
        else showCurrent()
    }

    // --- internals --------------------------------------------------------

    private fun showCurrent() {
        // Returns without touching state if the queue is empty or the card's item is unknown.
        val card = queue.current ?: return
        val item = itemsById[card.itemId] ?: return
        cardStartedAt = clock()
        val settings = service.settings
        val backFirst = settings.directionOf(TrainingMode.FLASHCARDS) == CardDirection.BACK_TO_FRONT
        val progress = service.progress()
        // Items with no recorded progress are shown as NEW.
        val learningState = progress[item.id]?.state ?: LearningState.NEW
        val current = cardFor(item, backFirst, learningState)
        // The preview is the second queued card; in back-first mode it shows that card's first
        // answer variant instead of its front.
        val next = queue.cards.getOrNull(1)?.let { itemsById[it.itemId] }?.let {
            NextCardUi(
                prompt = if (backFirst) answerVariants(it.back, it.type).first() else it.front,
                isPhrase = it.type == LearningItemType.PHRASE,
                state = progress[it.id]?.state ?: LearningState.NEW
            )
        }
        // Flip and hint flags reset for each new card, and the point values are re-read from the
        // current settings.
        setState(
            state.copy(
                card = current,
                next = next,
                flipped = false,
                hinted = false,
                hintPenalty = settings.hintPenaltyFor(TrainingMode.FLASHCARDS),
                knownPoints = settings.flashcards.knownPoints,
                unknownPoints = settings.flashcards.unknownPoints,
                finished = false
            )
        )
    }

    /**
     * When reversed, the cue is the back and the front is the only answer; otherwise the cue is
     * the front and the answers come from answerVariants, with the first as primary and the rest
     * as additional.
     */
    private fun cardFor(item: LearningItem, reversed: Boolean, learningState: LearningState): FlashcardUi {
        val translations = answerVariants(item.back, item.type)
        val answers = if (reversed) listOf(item.front.trim()) else translations
        return FlashcardUi(
            itemId = item.id,
            isPhrase = item.type == LearningItemType.PHRASE,
            state = learningState,
            prompt = if (reversed) item.back.trim() else item.front.trim(),
            answer = answers.first(),
            otherVariants = answers.drop(1),
            example = item.example,
            highlight = item.front.trim(),
            reversed = reversed,
            speech = speechText(item)
        )
    }

    /**
     * Everything needed to roll back one swipe: the service outcome, plus the queue, missed ids
     * and UI state from before it.
     */
    private class Undo(
        val outcome: PracticeOutcome,
        val queue: SessionQueue,
        val missedIds: List<String>,
        val state: FlashcardsUiState,
    )
}
