/*
 * Runs a match-the-pairs session over learning items: start asks the service for a plan, splits
 * the planned ids into boards and shows each board as a left column in plan order and a right
 * column shuffled from it. Taps build a selection, and a tap on the opposite side resolves it
 * through pair, which either sends a graded answer to the service with the time since the previous
 * event or records a mistake. Every mutation ends in render or a state copy, so state is all the
 * screen reads. settle clears a highlight only for the latest feedback id, and nextBoard moves on
 * once every pair on the board is done, finishing after the last board.
 */
package xyz.velmelix.memo.feature.match.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.random.Random
import xyz.velmelix.memo.core.speech.speechText
import xyz.velmelix.memo.feature.training.presentation.answerVariants
import xyz.velmelix.memo.feature.training.presentation.hasRecallExercise
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.CardDirection
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.LearningService
import xyz.velmelix.memo.training.learning.PlannedCard
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * Движок режима «Найди пару». Каждое верное сведение — ответ режима «Найди пару» в [LearningService]
 * с временем от предыдущего события сессии.
 */
class MatchModel(
    private val service: LearningService,
    private val clock: () -> Long,
) {
    /** Снепшот состояния для экрана. */
    var state: MatchUiState by mutableStateOf(MatchUiState())
        private set

    /**
     * Rebuilt only by start; again reuses it when it replays missed ids.
     */
    private var itemsById: Map<String, LearningItem> = emptyMap()
    private var boards: List<List<String>> = emptyList()
    private var boardIndex = 0

    /** Левая колонка — доска как есть, правая — она же перемешанная; id плитки = id пары. */
    private var leftIds: List<String> = emptyList()
    private var rightIds: List<String> = emptyList()
    /**
     * Ids matched on the current board; showBoard empties it.
     */
    private var done: Set<String> = emptySet()
    /**
     * Ids blamed for a mistake on the current board; a later correct match of one of them is
     * graded AGAIN.
     */
    private var mistaken: Set<String> = emptySet()
    /**
     * Pending first tap as side and id; null when nothing is picked.
     */
    private var selected: Pair<MatchSide, String>? = null

    /** Пара id последней ошибки: левый и правый. */
    private var wrong: Pair<String, String>? = null

    /** Только что сведённая пара. */
    private var flash: String? = null

    /** Пары с ошибками за сессию — их повторяет [again]. */
    private var missedIds: List<String> = emptyList()

    private var sessionStartedAt = 0L
    /**
     * Set at board start and after each correct match; a mistake does not move it, so the time
     * reported for a match includes time lost on wrong attempts.
     */
    private var lastEventAt = 0L
    /**
     * Raised on every attempt, right or wrong, so each feedback gets a fresh id for settle to
     * compare.
     */
    private var feedbackCounter = 0L
    private var random = Random(0)
    private var dictationAvailable = false

    /** Старт сессии по пулу [items]; false — досок нет. */
    fun start(items: List<LearningItem>, dictationAvailable: Boolean = this.dictationAvailable): Boolean {
        itemsById = items.associateBy(LearningItem::id)
        this.dictationAvailable = dictationAvailable
        // The cap filter is stateful and counts in plan order: a plan a, a, a, a, b keeps a, a, a,
        // b.
        val appearances = HashMap<String, Int>()
        // Ids missing from items are dropped before the cap counts them.
        val plan = service.startSession(items, setOf(TrainingMode.MATCH_PAIRS), TrainingMode.MATCH_PAIRS)
            .map(PlannedCard::itemId)
            .filter(itemsById::containsKey)
            // Кап 3: одна пара встречается в плане не больше трёх раз.
            .filter { id ->
                val count = (appearances[id] ?: 0) + 1
                appearances[id] = count
                count <= 3
            }
        return startWith(plan)
    }

    /** «Ещё раз»: повторяем пары с ошибками, а если их нет — весь пул заново. */
    fun again(items: List<LearningItem>): Boolean =
        if (missedIds.isNotEmpty()) startWith(missedIds.toList()) else start(items)

    private fun startWith(sessionIds: List<String>): Boolean {
        val now = clock()
        // Сид на день и размер сессии.
        random = Random(Math.floorDiv(now, DAY_MS) * 31 + sessionIds.size)
        boards = planMatchBoards(sessionIds) { a, b ->
            val first = itemsById[a]
            val second = itemsById[b]
            // An id without a known item is never reported as a conflict.
            first != null && second != null && matchConflict(first, second)
        }
        boardIndex = 0
        // Reset after again has already copied the list, so the new run collects only its own
        // mistakes.
        missedIds = emptyList()
        sessionStartedAt = now
        // A fresh state drops counters from any earlier session; total sums board sizes, so a pair
        // planned three times counts three times.
        state = MatchUiState(total = boards.sumOf { it.size }, boards = boards.size, finished = boards.isEmpty())
        if (boards.isEmpty()) return false

        showBoard()
        return true
    }

    /** Тап по плитке левой или правой колонки; после сведения доски или конца сессии игнорируется. */
    fun tap(side: MatchSide, index: Int) {
        if (state.finished || state.boardComplete) return
        // An index outside the column is ignored.
        val id = (if (side == MatchSide.LEFT) leftIds else rightIds).getOrNull(index) ?: return
        // Any tap dismisses the previous success or error highlight even before settle arrives.
        clearFeedback()
        if (id in done) {
            render()
            return
        }
        val current = selected
        if (current == null) {
            selected = side to id
        } else if (current.first == side) {
            // Tapping the selected tile again deselects it; another tile on the same side replaces
            // the selection.
            selected = if (current.second == id) null else side to id
        } else {
            pair(current, side to id)
        }
        render()
    }

    /** Снять выбор. */
    fun clearSelection() {
        if (selected == null) return
        selected = null
        render()
    }

    /** Конец анимации ответа [feedbackId]: снимаем подсветку ошибки или успеха. */
    fun settle(feedbackId: Long) {
        // A callback from an older attempt is dropped, so it cannot clear newer feedback.
        if (feedbackId != state.feedbackId) return
        clearFeedback()
        render()
    }

    /** Следующая доска сессии или итог, если доски кончились. */
    fun nextBoard() {
        if (!state.boardComplete) return
        val nextBoardIndex = boardIndex + 1
        if (nextBoardIndex < boards.size) {
            boardIndex = nextBoardIndex
            showBoard()
            return
        }
        flash = null
        // Counters and points stay; elapsedMillis spans from startWith to now, including the pauses
        // between boards.
        state = state.copy(
            left = emptyList(),
            right = emptyList(),
            elapsedMillis = clock() - sessionStartedAt,
            showingCorrect = false,
            boardComplete = false,
            finished = true,
        )
    }

    /** Сводит две выбранные плитки: одинаковый id — верная пара, иначе ошибка. */
    private fun pair(first: Pair<MatchSide, String>, second: Pair<MatchSide, String>) {
        selected = null
        // Sides are normalised, so leftId and rightId do not depend on which column was tapped
        // first.
        val leftId = if (first.first == MatchSide.LEFT) first.second else second.second
        val rightId = if (first.first == MatchSide.RIGHT) first.second else second.second
        val now = clock()
        if (leftId == rightId) {
            // Пара, на которой на этой доске уже ошибались, засчитывается как AGAIN.
            val grade = if (leftId in mistaken) Grade.AGAIN else Grade.GOOD
            val recallAvailable = itemsById[leftId]?.let {
                service.settings.hasRecallExercise(it, dictationAvailable)
            } ?: true
            val outcome = service.answer(
                leftId, TrainingMode.MATCH_PAIRS, grade, now - lastEventAt,
                recallAvailable = recallAvailable,
            )
            lastEventAt = now
            done = done + leftId
            flash = leftId
            feedbackCounter += 1
            state = state.copy(
                matched = state.matched + 1,
                firstTry = state.firstTry + if (grade == Grade.GOOD) 1 else 0,
                withMistake = state.withMistake + if (grade == Grade.AGAIN) 1 else 0,
                points = state.points + outcome.log.scoreDelta,
                feedbackId = feedbackCounter,
            )
        } else {
            // Ошибку записываем на первую выбранную плитку.
            val blamed = first.second
            // The id of the first tapped tile is blamed: tapping right b, then left a, blames b.
            mistaken = mistaken + blamed
            // missedIds keeps first-error order without duplicates across all boards of the
            // session.
            if (blamed !in missedIds) missedIds = missedIds + blamed
            wrong = leftId to rightId
            feedbackCounter += 1
            // Corrections list the front texts of every pair missed so far in the session, not
            // only this one.
            val corrections = missedIds.mapNotNull { itemsById[it]?.front?.trim() }
            state = state.copy(
                boardMistakes = state.boardMistakes + 1,
                missed = corrections,
                feedbackId = feedbackCounter,
            )
        }
    }

    private fun clearFeedback() {
        wrong = null
        flash = null
    }

    private fun showBoard() {
        leftIds = boards[boardIndex]
        // The shuffle draws from the session generator, so the order depends on the seed and on
        // the boards shown before.
        rightIds = shuffledColumn(leftIds, random)
        done = emptySet()
        mistaken = emptySet()
        selected = null
        clearFeedback()
        // Restarted so the first match on this board is timed from when the board appears.
        lastEventAt = clock()
        state = state.copy(
            board = boardIndex + 1,
            boardMistakes = 0,
            boardComplete = false,
        )
        render()
    }

    private fun render() {
        // Read on every render, so a direction setting change shows up on the next tap.
        val reversed = service.settings.directionOf(TrainingMode.MATCH_PAIRS) == CardDirection.BACK_TO_FRONT
        val left = leftIds.map { renderTile(reversed, MatchSide.LEFT, it) }
        val right = rightIds.map { renderTile(reversed, MatchSide.RIGHT, it) }
        state = state.copy(
            left = left,
            right = right,
            boardMatched = done.size,
            boardPairs = leftIds.size,
            showingWrong = wrong != null,
            showingCorrect = flash != null,
            boardComplete = leftIds.isNotEmpty() && done.size == leftIds.size,
        )
    }

    /** Плитка стороны [side]: слева лицевая сторона карточки, справа обратная; [reversed] меняет их местами. */
    private fun renderTile(reversed: Boolean, side: MatchSide, id: String): MatchTileUi {
        // getValue throws for an unknown id; board ids come from the filtered plan or from
        // missedIds, both drawn from itemsById.
        val item = itemsById.getValue(id)
        val text = if ((side == MatchSide.LEFT) != reversed) {
            item.front.trim()
        } else {
            // Uses the first answer variant, falling back to the trimmed back text.
            answerVariants(item.back, item.type).firstOrNull() ?: item.back.trim()
        }
        // wrong holds a left and a right id, so each column highlights its own half of the failed
        // pair.
        val wrongId = wrong?.let { if (side == MatchSide.LEFT) it.first else it.second }
        val tileState = when {
            // Done outranks wrong and selected; a done tile shows CORRECT only while it is the
            // latest flash, then DONE.
            id in done -> if (id == flash) MatchTileState.CORRECT else MatchTileState.DONE
            id == wrongId -> MatchTileState.WRONG
            selected == (side to id) -> MatchTileState.SELECTED
            else -> MatchTileState.DEFAULT
        }
        // Озвучивается только лицевая сторона.
        return MatchTileUi(itemId = id, text = text, state = tileState, speech = if ((side == MatchSide.LEFT) != reversed) speechText(item) else "")
    }

    companion object {
        /**
         * Milliseconds per day, used only to derive the shuffle seed.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1000L
    }
}
