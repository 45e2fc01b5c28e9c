/*
 * Maps grades and card feedback onto display decisions.
 */
/*
 * Runs one vocabulary training session behind a Compose screen. start and again build a list of
 * PlannedCard from LearningService and wrap it in a SessionQueue, and showCurrent turns the
 * queue's current card into a TrainingCardUi inside the observable state. Typing, submitting,
 * hints, tiles, picking and skipping all update that state and end in finishCard, which grades the
 * answer, reports it to the service, advances the queue and sets feedback; next then shows the
 * following card or finishes. Session counters are reset in startWith and per-card fields in
 * showCurrent. Excluding a word keeps a one-step undo snapshot that any graded answer discards.
 */
package xyz.velmelix.memo.feature.training.presentation

import xyz.velmelix.memo.training.learning.Grade
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.random.Random
import xyz.velmelix.memo.core.speech.speechText
import xyz.velmelix.memo.core.text.formatPoints
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.feature.LetterCheckResult
import xyz.velmelix.memo.feature.pick.domain.pickDistractors
import xyz.velmelix.memo.feature.tiles.domain.WordTile
import xyz.velmelix.memo.feature.tiles.domain.buildTileBank
import xyz.velmelix.memo.feature.tiles.domain.checkTiles
import xyz.velmelix.memo.feature.tiles.domain.gradeTilesAnswer
import xyz.velmelix.memo.feature.tiles.domain.keyboardHardMistakes
import xyz.velmelix.memo.feature.tiles.domain.nextWordHint
import xyz.velmelix.memo.feature.tiles.domain.resolveInput
import xyz.velmelix.memo.feature.tiles.domain.tileDistractors
import xyz.velmelix.memo.feature.tiles.domain.tileKey
import xyz.velmelix.memo.feature.tiles.domain.usesTiles
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.status_dont_learn
import xyz.velmelix.memo.resources.status_known
import xyz.velmelix.memo.resources.status_no_due
import xyz.velmelix.memo.resources.status_no_more_letters
import xyz.velmelix.memo.resources.status_session_complete
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.AnswerInput
import xyz.velmelix.memo.training.learning.CardDirection
import xyz.velmelix.memo.training.learning.CardKind
import xyz.velmelix.memo.training.learning.InputMode
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningService
import xyz.velmelix.memo.training.learning.PlannedCard
import xyz.velmelix.memo.training.learning.SessionQueue
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.epochDay
import xyz.velmelix.memo.training.learning.returning.ReturnPhase

/** Оценка означает ошибку при повторении. */
public val Grade.hadMistake: Boolean get() = this == Grade.AGAIN || this == Grade.HARD

/** Классифицируем, что именно отрисовать пользователю — в зависимости от correct/skipped/points. */
public val CardFeedback.tone: FeedbackTone
    get() = when {
        // A skipped card counts as wrong even if correct is true.
        !correct || skipped -> FeedbackTone.WRONG
        // A correct card with 0.0 or negative points falls through to RIGHT_WITH_MISTAKES.
        points > 0.0 -> FeedbackTone.RIGHT
        else -> FeedbackTone.RIGHT_WITH_MISTAKES
    }

/** Модель сессии тренировки: очередь карточек, состояние экрана и действия пользователя. */
class TrainingSessionModel(
    private val service: LearningService,
    private val clock: () -> Long,
    private val onInputModeChange: (TrainingMode, InputMode) -> Unit = { _, _ -> },
) {
    // Every change replaces the whole object with a copy, so each assignment is one Compose state
    // write that the screen observes.
    var state: TrainingUiState by mutableStateOf(TrainingUiState())
        private set
    // Null before the first start and after an empty plan; every action that needs the queue
    // returns early while it is null.
    private var queue: SessionQueue? = null
    // Built in start before the plan is filtered: cards whose item id is not here are dropped, and
    // showCurrent shows nothing for a missing id. With duplicate ids, associateBy keeps the last
    // item.
    private var itemsById: Map<String, LearningItem> = emptyMap()
    // Distractor pool for tiles and pick options; when the service returns no active items, the
    // pool falls back to items of the same setId.
    private var setItems: List<LearningItem> = emptyList()
    // Counts showings per item in this session. The count before the current showing goes into the
    // random seeds, so a word shown twice gets a different tile and option order the second time.
    private var shownCount: Map<String, Int> = emptyMap()
    // Distinct answered item ids; only its size reaches the UI, as answeredItems.
    private var answeredIds: Set<String> = emptySet()
    // Ids graded with a mistake, in first-miss order and without duplicates; again replays exactly
    // these.
    private var missedIds: List<String> = emptyList()
    private var sessionStartedAt: Long = 0
    // Wrong letter positions collected over all keystrokes of the current card, so a letter typed
    // wrong and fixed later still counts; cleared by showCurrent and toggleInput.
    private var wrongPositions: Set<Int> = emptySet()
    // Set in showCurrent; finishCard reports clock() minus this as the answer duration.
    private var cardStartedAt: Long = 0
    // Holds at most one exclusion. startWith, finishCard and undoExclusion clear it, so only the
    // latest exclusion before the next answer can be undone.
    private var undo: Undo? = null
    private var allItems: List<LearningItem> = emptyList()
    // Read by returnEnd at the end of the session; practice trainings always store NONE.
    private var startPhase: ReturnPhase = ReturnPhase.NONE
    // Remembered so later start calls reuse the last value by default and again keeps the same
    // dictation setting.
    private var dictationAvailable: Boolean = false

    // Read from settings on every access, so a settings change applies to the next check.
    private val ignorePunctuation: Boolean
        get() = service.settings.writing.ignorePunctuation

    // Builds the card plan one of three ways and returns true when a first card was shown.
    // Practice trainings get cards of a single mode. writeOnly gets only writing cards. Otherwise
    // the daily session mixes the modes from dailyModes. An empty plan ends the session at once
    // with the no-due message.
    fun start(
        items: List<LearningItem>,
        training: TrainingMode = TrainingMode.WRITE_TRANSLATION,
        writeOnly: Boolean = false,
        dictationAvailable: Boolean = this.dictationAvailable,
        extraReviews: Boolean = false,
    ): Boolean {
        // Must be assigned before the plan is built, because the filters below look items up here.
        itemsById = items.associateBy(LearningItem::id)
        allItems = items
        setItems = service.activeItems(items)
        this.dictationAvailable = dictationAvailable
        val plan =
            when {
                training in PRACTICE_TRAININGS -> {
                    when {
                        // Dictation practice without dictation support yields an empty plan, so
                        // the session finishes immediately and start returns false.
                        training == TrainingMode.DICTATION && !dictationAvailable ->
                            emptyList()

                        else -> {
                            // The filters run one after another on lists, so this counter sees
                            // only cards that passed the earlier filters. An item planned five
                            // times keeps its first three cards; the fourth and fifth are dropped.
                            val appearances = HashMap<String, Int>()
                            service
                                .startSession(items, setOf(training), training)
                                .filter { it.itemId in itemsById }
                                // «Собери предложение» пропускает слова, ответ на которые не собрать из плиток.
                                .filter { training != TrainingMode.BUILD_SENTENCE || usesTiles(buildAnswer(itemsById.getValue(it.itemId))) }
                                // Не больше трёх показов одного слова за сессию.
                                .filter { card ->
                                    val count = (appearances[card.itemId] ?: 0) + 1
                                    appearances[card.itemId] = count
                                    count <= 3
                                }
                                .map { it.copy(mode = training) }
                        }
                    }
                }

                // Forces every card to writing mode and forwards extraReviews.
                writeOnly ->
                    service
                        .startSession(
                            items,
                            setOf(TrainingMode.WRITE_TRANSLATION),
                            TrainingMode.WRITE_TRANSLATION,
                            extraReviews,
                        ).filter { it.itemId in itemsById }
                        .map { it.copy(mode = TrainingMode.WRITE_TRANSLATION) }

                else -> {
                    // Cards keep whatever modes the service assigned from the daily set.
                    service
                        .startSession(items, dailyModes(dictationAvailable), extraReviews = extraReviews)
                        .filter { it.itemId in itemsById }
                }
            }
        // Captured at start, not at the end, so returnEnd can compare the phase the session began
        // in with the status after answering.
        startPhase =
            if (training in PRACTICE_TRAININGS) ReturnPhase.NONE else service.returnStatus(items).phase
        return startWith(plan, training)
    }

    // Replays the missed words of the finished session. The mode is the same practice mode, or
    // pick-answer after a daily session. If nothing was missed, it restarts fully from items.
    fun again(items: List<LearningItem>): Boolean {
        val training = state.training
        val mode = if (training in PRACTICE_TRAININGS) training else TrainingMode.PICK_ANSWER
        if (missedIds.isEmpty()) return start(items, mode)
        // The plan is built before startWith clears missedIds. In this branch items is not used;
        // the ids resolve against the previous itemsById.
        val plan = missedIds.map { PlannedCard(it, mode, CardKind.LEARN) }
        return startWith(plan, mode)
    }

    // Resets session bookkeeping and the session start time, then either publishes a finished
    // state or a fresh state and shows the first card.
    private fun startWith(
        plan: List<PlannedCard>,
        training: TrainingMode,
    ): Boolean {
        undo = null
        shownCount = emptyMap()
        answeredIds = emptySet()
        missedIds = emptyList()
        sessionStartedAt = clock()
        if (plan.isEmpty()) {
            queue = null
            state =
                TrainingUiState(
                    finished = true,
                    message = uiText(Res.string.status_no_due),
                    dictationAvailable = dictationAvailable,
                    training = training,
                )
            return false
        }
        queue = SessionQueue(plan)
        // Distinct speech texts of every planned item; items without one are skipped, and a word
        // planned several times appears once.
        val speechTexts =
            plan
                .mapNotNull { itemsById[it.itemId] }
                .mapNotNull(::speechText)
                .distinct()
        // A new state object, so counters, points and messages from an earlier session do not
        // carry over.
        state =
            TrainingUiState(
                dictationAvailable = dictationAvailable,
                training = training,
                sessionSpeech = speechTexts,
            )
        showCurrent()
        return true
    }

    // Rechecks the typed answer on every change. Ignored after feedback, on pick cards and in tile
    // input. An exact match finishes the card as correct without a submit.
    fun onAnswerChange(
        value: String,
        cursor: Int = value.length,
    ) {
        val card = state.card ?: return
        if (state.feedback != null || card.isPick || state.input == AnswerInput.TILES) return
        val result = evaluate(card, value)
        // Буква под курсором ещё набирается: её ошибкой пока не считаем.
        val trimmed = value.trim()
        val lead = value.length - value.trimStart().length
        // Index of the character just typed, inside the trimmed answer. For value "  cat" with the
        // cursor at 5: lead is 2, so typing is 5 − 1 − 2 = 2, the 't', which is not yet counted as
        // a mistake.
        val typing = cursor.coerceIn(0, value.length) - 1 - lead
        val mistakes = result.wrongPositions.filter { it < trimmed.length && it != typing }
        // A union, so wrongLetters never decreases while the card is open, even after the user
        // corrects a letter.
        wrongPositions = wrongPositions + mistakes
        state = state.copy(answer = value, check = result, wrongLetters = wrongPositions.size)
        if (result.isExactMatch) finishCard(correct = true)
    }

    // A second submit while feedback is shown moves to the next card. Empty answers and pick cards
    // are ignored, and tile input goes to submitTiles.
    fun submit() {
        val card = state.card ?: return
        if (state.feedback != null) return next()
        if (card.isPick || state.isAnswerEmpty) return
        if (state.input == AnswerInput.TILES) return submitTiles(card)
        val result = evaluate(card, state.answer)
        // Unlike onAnswerChange, the letter under the cursor now counts too.
        val mistakes = result.wrongPositions.filter { it < state.answer.trim().length }
        wrongPositions = wrongPositions + mistakes
        state = state.copy(wrongLetters = wrongPositions.size)
        // In dictation, an answer that fails the normal check but passes when diacritic slips are
        // allowed is accepted as correct. The expected spelling is then shown in the feedback. If
        // the setting already allows slips, result matches first and this stays false.
        val diacriticsOnly =
            card.isDictation &&
                !result.isExactMatch &&
                evaluateAnswer(
                    card.accepted,
                    state.answer,
                    ignorePunctuation,
                    ignoreDiacritics = true,
                ).isExactMatch
        finishCard(
            correct = result.isExactMatch || diacriticsOnly,
            showExpected = diacriticsOnly,
        )
    }

    // Reveals one more letter of the answer. In tile input it adds a word instead.
    fun hint() {
        val card = state.card ?: return
        if (state.feedback != null || card.isPick) return
        if (state.input == AnswerInput.TILES) return tileHint(card)
        val revealed = revealNextLetter(card.accepted, state.answer, ignorePunctuation)
        // When revealing produces nothing new, the answer is already complete as far as hints go,
        // so only a message is shown and no hint is charged.
        if (revealed == state.answer.trim()) {
            state = state.copy(message = uiText(Res.string.status_no_more_letters), canUndo = false)
            return
        }
        // Counted before onAnswerChange, because a revealed letter that completes the answer
        // finishes the card and the grade must see this hint.
        state = state.copy(hintsUsed = state.hintsUsed + 1)
        onAnswerChange(revealed)
    }

    /** Подсказка: прослушать слово перед тем, как вписать ответ. */
    fun listenHint() {
        // Only for reversed typed cards, and once per card; it costs one hint and sets listened
        // for the screen.
        val card = state.card ?: return
        if (state.feedback != null || card.isPick || !card.reversed || state.listened) return
        state = state.copy(hintsUsed = state.hintsUsed + 1, listened = true)
    }

    fun skip() {
        // Graded AGAIN with correct false, and the feedback is marked as skipped.
        val card = state.card ?: return
        if (state.feedback != null || card.isPick) return
        finishCard(correct = false, skipped = true, grade = Grade.AGAIN)
    }

    /** Переключает ввод карточки между клавиатурой и плитками. При переходе
     *  на клавиатуру выбранные слова переносятся в поле ответа. */
    fun toggleInput() {
        // Switching to tiles drops the typed text. Switching to keyboard joins the chosen words
        // with spaces and checks them as a typed answer. Letter mistakes restart from zero either
        // way.
        val card = state.card ?: return
        if (state.feedback != null || !card.tilesAllowed) return
        val toKeyboard = state.input == AnswerInput.TILES
        val next = if (toKeyboard) AnswerInput.KEYBOARD else AnswerInput.TILES
        val carried = if (toKeyboard) state.chosenWords.joinToString(" ") else ""
        wrongPositions = emptySet()
        state = state.copy(answer = carried, check = null, wrongLetters = 0, input = next, chosen = emptyList())
        // Runs after input is set to KEYBOARD, otherwise onAnswerChange would return early. A
        // carried sentence that already matches finishes the card here.
        if (carried.isNotEmpty()) onAnswerChange(carried)
        // Сообщаем выбранный способ ввода для режима этой карточки.
        onInputModeChange(card.mode, if (toKeyboard) InputMode.KEYBOARD else InputMode.TILES)
    }

    /** Плитки: добавляет в собираемое предложение одну кнопку. */
    fun chooseTile(id: Int) {
        // chosen holds tile ids in order of placement; an id already placed or not in this card's
        // bank is ignored.
        val card = state.card ?: return
        if (state.feedback != null || state.input != AnswerInput.TILES) return
        if (id in state.chosen) return
        if (card.tiles.none { it.id == id }) return
        state = state.copy(chosen = state.chosen + id)
    }

    /** Плитки: убирает кнопку из предложения по её позиции. */
    fun removeTile(position: Int) {
        // Out-of-range positions are ignored, so removeLastTile on an empty sentence (lastIndex
        // −1) does nothing.
        if (state.feedback != null || state.input != AnswerInput.TILES) return
        if (position !in state.chosen.indices) return
        state = state.copy(chosen = state.chosen.filterIndexed { index, _ -> index != position })
    }

    /** Плитки: переставляет кнопку из позиции [from] в позицию [to]. */
    fun moveTile(
        from: Int,
        to: Int,
    ) {
        if (state.feedback != null || state.input != AnswerInput.TILES) return
        if (from !in state.chosen.indices || to !in state.chosen.indices || from == to) return
        val reordered = state.chosen.toMutableList()
        // With chosen [a, b, c], from 0 to 2: removing a gives [b, c], and inserting at 2 gives
        // [b, c, a]. to is still a valid insert index after the removal.
        reordered.add(to, reordered.removeAt(from))
        state = state.copy(chosen = reordered)
    }

    /** Плитки: убирает последнюю кнопку. */
    fun removeLastTile() = removeTile(state.chosen.lastIndex)

    /** Плитки: находит ещё не выбранную кнопку с тем же ключом, что у [text],
     *  и добавляет её. Возвращает, нашлась ли кнопка. */
    fun chooseTileByText(text: String): Boolean {
        // Lets typed text pick a tile. Matching uses tileKey, and the first unplaced tile wins, so
        // a word appearing twice in the bank is taken once per call.
        val card = state.card ?: return false
        if (state.feedback != null || state.input != AnswerInput.TILES) return false
        val wanted = tileKey(text)
        if (wanted.isEmpty()) return false
        val tile = card.tiles.firstOrNull { it.id !in state.chosen && tileKey(it.text) == wanted } ?: return false
        state = state.copy(chosen = state.chosen + tile.id)
        return true
    }

    /** Диктант: показать перевод слова. */
    fun showTranslation() {
        // Only on dictation cards and only once. Opening it after the answer costs nothing.
        val card = state.card ?: return
        if (!card.isDictation || state.translationShown) return
        // До ответа подсмотренный перевод считается подсказкой.
        val uses = if (state.feedback == null) state.hintsUsed + 1 else state.hintsUsed
        state = state.copy(translationShown = true, hintsUsed = uses)
    }

    /** Проверка ответа, собранного из плиток. */
    private fun submitTiles(card: TrainingCardUi) {
        // The tile mistakes count becomes wrongLetters, and the grade comes from gradeTilesAnswer
        // instead of the writing grade.
        val outcome = checkTiles(card.accepted, state.chosenWords)
        state = state.copy(wrongLetters = outcome.mistakes, tileCheck = outcome)
        finishCard(
            correct = outcome.isExactMatch,
            grade = gradeTilesAnswer(outcome, state.chosenWords.size, state.hintsUsed),
            input = AnswerInput.TILES,
        )
    }

    /** Подсказка для плиток: добавить следующее правильное слово. */
    private fun tileHint(card: TrainingCardUi) {
        // keep is how many leading chosen tiles nextWordHint accepts; everything after them is
        // discarded. If the step keeps 1 and names "see", chosen [I, you] becomes [I, see]. A
        // discarded tile can be chosen again, since only kept ids are excluded.
        val step = nextWordHint(card.accepted, state.chosenWords)
        val keep = state.chosen.take(step?.keep ?: 0)
        val tile = step?.let { next -> card.tiles.firstOrNull { it.id !in keep && tileKey(it.text) == tileKey(next.word) } }
        // No next word, or no tile with that key, shows a message and charges no hint.
        if (step == null || tile == null) {
            state = state.copy(message = uiText(Res.string.status_no_more_letters), canUndo = false)
            return
        }
        // Оставляем верное начало и добавляем к нему следующее правильное слово.
        state = state.copy(hintsUsed = state.hintsUsed + 1, chosen = keep + tile.id)
    }

    /** Проверка ответа с учётом настроек; в диктанте диакритику можно не учитывать. */
    private fun evaluate(
        card: TrainingCardUi,
        value: String,
    ): LetterCheckResult =
        evaluateAnswer(
            card.accepted,
            value,
            ignorePunctuation,
            ignoreDiacritics = card.isDictation && service.settings.dictation.ignoreDiacritics,
        )

    /** Порог ошибок для оценки карточки. В «Собери предложение» и диктанте
     *  он пересчитывается по первому из принятых вариантов. */
    private fun hardMistakesFor(card: TrainingCardUi): Int {
        // Other modes use the configured threshold as is. Build and dictation recompute it from
        // the first accepted variant, or from an empty string when there is none.
        val configured = service.settings.writing.hardMistakes
        if (!card.isBuild && !card.isDictation) return configured
        return keyboardHardMistakes(card.accepted.firstOrNull().orEmpty(), configured)
    }

    // Out-of-range indexes are ignored. The grade is GOOD or AGAIN directly, bypassing the writing
    // grade; picked stays set so the screen can mark the choice.
    fun pick(index: Int) {
        val card = state.card ?: return
        if (!card.isPick || state.feedback != null) return
        val option = card.options.getOrNull(index) ?: return
        state = state.copy(picked = index)
        finishCard(correct = option.correct, grade = if (option.correct) Grade.GOOD else Grade.AGAIN)
    }

    fun next() {
        // Only advances from the feedback view. A missing or exhausted queue ends the session.
        if (state.feedback == null) return
        val current = queue
        if (current == null || current.isFinished) finish() else showCurrent()
    }

    // Both exclusions share exclude; they differ only in the service call and the notice text.
    fun markKnown() = exclude(known = true)

    fun dontLearn() = exclude(known = false)

    /** Отменяет последнее исключение слова («знаю» или «не учить»). */
    fun undoExclusion() {
        // Restores the service progress, queue and screen state captured by exclude. showCurrent
        // then rebuilds the card, which resets the typed answer and hints and raises shownCount,
        // so tiles and options may come out in a new order.
        val step = undo ?: return
        undo = null
        service.restore(step.previous)
        queue = step.queue
        state = step.state.copy(message = null, canUndo = false)
        showCurrent()
    }

    // Removes the current word from the session before it is answered.
    private fun exclude(known: Boolean) {
        val card = state.card ?: return
        val current = queue ?: return
        if (state.feedback != null) return
        val previous = if (known) service.markKnown(card.itemId) else service.suspend(card.itemId)
        // The snapshot holds the queue before removal and the state before the notice. Undo can
        // therefore reopen the card even if the exclusion finished the session.
        undo = Undo(previous = previous, queue = current, state = state)
        val shrunk = current.remove(card.itemId)
        queue = shrunk
        // Uses the item's front, because card.front is the prompt side and is the back on reversed
        // cards.
        val word = itemsById[card.itemId]?.front ?: card.front
        val notice =
            if (known) {
                uiText(Res.string.status_known, word)
            } else {
                uiText(Res.string.status_dont_learn, word)
            }
        state = state.copy(message = notice, canUndo = true)
        // When the last word is removed, the session ends keeping the notice and canUndo, so undo
        // stays available on the finished screen.
        if (shrunk.isFinished) finish(keepMessage = true) else showCurrent()
    }

    // The one place an answer is recorded. It grades the answer, reports it to the service,
    // advances the queue and builds the feedback and session counters.
    private fun finishCard(
        correct: Boolean,
        skipped: Boolean = false,
        grade: Grade? = null,
        input: AnswerInput = AnswerInput.KEYBOARD,
        showExpected: Boolean = false,
    ) {
        val card = state.card ?: return
        val current = queue ?: return
        // Once an answer is sent to the service, the earlier exclusion snapshot would restore
        // outdated progress, so it is dropped.
        undo = null
        val resolvedGrade =
            grade ?: gradeWritingAnswer(
                correct = correct,
                wrongLetters = state.wrongLetters,
                hintsUsed = state.hintsUsed,
                hardMistakes = hardMistakesFor(card),
            )
        // Есть ли у слова упражнение на припоминание; без данных о слове считаем, что есть.
        val recallAvailable =
            itemsById[card.itemId]?.let { service.settings.hasRecallExercise(it, dictationAvailable) } ?: true
        val outcome =
            service.answer(
                itemId = card.itemId,
                mode = card.mode,
                grade = resolvedGrade,
                durationMillis = clock() - cardStartedAt,
                hintsUsed = state.hintsUsed,
                input = input,
                answerRight = correct && !skipped,
                recallAvailable = recallAvailable,
            )
        // A mastered word is removed from the advanced queue entirely, even if the queue had
        // scheduled it again.
        val advanced = current.answer(resolvedGrade, service.settings)
        val after = if (outcome.mastered) advanced.remove(card.itemId) else advanced
        queue = after
        answeredIds = answeredIds + card.itemId
        // Membership is checked first, so missedIds stays free of duplicates.
        if (resolvedGrade.hadMistake && card.itemId !in missedIds) missedIds = missedIds + card.itemId
        val tileResult = state.tileCheck.takeIf { input == AnswerInput.TILES }
        // Pick cards show the correct option's text, or the card back if none is flagged. Tile
        // answers show the expected word order. Typed answers show the evaluator's expected text.
        val expected =
            if (card.isPick) {
                card.options.firstOrNull { it.correct }?.text ?: card.back
            } else {
                tileResult?.expected?.joinToString(" ")
                    ?: evaluate(card, state.answer).expected
            }
        state =
            state.copy(
                feedback =
                    CardFeedback(
                        correct = correct,
                        points = outcome.log.scoreDelta,
                        wrongLetters = state.wrongLetters,
                        hintsUsed = state.hintsUsed,
                        skipped = skipped,
                        expected = expected,
                        alsoAccepted =
                            if (card.isPick || tileResult != null) {
                                emptyList()
                            } else {
                                // Variants equal to the shown answer, ignoring case, are left out.
                                card.accepted.filterNot { it.equals(expected, ignoreCase = true) }
                            },
                        willReturn = after.cards.any { it.itemId == card.itemId },
                        mastered = outcome.mastered,
                        autoAdvance = card.isPick && correct,
                        tiles = tileResult != null,
                        showExpected = showExpected,
                    ),
                answered = state.answered + 1,
                remaining = after.remaining,
                correct = state.correct + if (resolvedGrade.isCorrect) 1 else 0,
                wrong = state.wrong + if (resolvedGrade.isCorrect) 0 else 1,
                slips = state.slips + if (resolvedGrade == Grade.HARD) 1 else 0,
                mastered = state.mastered + if (outcome.mastered) 1 else 0,
                points = state.points + outcome.log.scoreDelta,
                message = null,
                canUndo = false,
                answeredItems = answeredIds.size,
                missed = missedIds.mapNotNull { id -> itemsById[id]?.front },
            )
    }

    // Clears the card and feedback and records elapsed time since startWith. keepMessage keeps an
    // exclusion notice and its undo; otherwise the completion message with the point total is
    // shown.
    private fun finish(keepMessage: Boolean = false) {
        state =
            state.copy(
                card = null,
                feedback = null,
                remaining = 0,
                finished = true,
                message = if (keepMessage) state.message else uiText(Res.string.status_session_complete, formatPoints(state.points)),
                canUndo = keepMessage && state.canUndo,
                picked = null,
                elapsedMillis = clock() - sessionStartedAt,
                returnEnd = returnEnd(),
            )
    }

    /** Итог сессии при возвращении к занятиям; если ответов не было, итога нет. */
    private fun returnEnd(): ReturnSessionEnd? {
        // Only sessions that began in a phase pausing new items, and that had at least one answer,
        // get a summary. The status is read again over all items, so it reflects the answers just
        // given.
        if (!startPhase.pausesNewItems || state.answered == 0) return null
        val status = service.returnStatus(allItems)
        return ReturnSessionEnd(
            warmUp = startPhase == ReturnPhase.WARM_UP,
            caughtUp = status.phase == ReturnPhase.CAUGHT_UP || status.caughtUpNotice,
            capUsed = status.isReturning && status.capUsed,
            left = status.backlog,
        )
    }

    // Shows the queue's current card and resets every per-card field. Message and session counters
    // are left as they are, so an exclusion notice stays visible on the next card.
    private fun showCurrent() {
        val current = queue ?: return
        val planned = current.current ?: return
        val item = itemsById[planned.itemId] ?: return
        wrongPositions = emptySet()
        cardStartedAt = clock()
        // seen is the count before this showing: 0 the first time, 1 the second. This value
        // reaches cardFor as shownBefore.
        val seen = shownCount[item.id] ?: 0
        shownCount = shownCount + (item.id to seen + 1)
        val card = cardFor(item, planned.kind, planned.mode, seen)
        // Способ ввода зависит от сохранённого выбора и от того, насколько слово уже выучено.
        val score = service.progress()[item.id]?.score ?: 0.0
        val input =
            resolveInput(
                mode = service.settings.inputModeOf(card.mode),
                score = score,
                tilesAllowed = card.tilesAllowed,
            )
        // Штраф за подсказку свой только у сборки и диктанта, иначе — как у «Напиши перевод».
        val penalty = service.settings.hintPenaltyFor(card.mode)
        // Only build and dictation use their own hint penalty; all other modes use the
        // writing-translation penalty.
        val hintPenalty =
            if (card.isBuild || card.isDictation)
                penalty
            else
                service.settings.hintPenaltyFor(TrainingMode.WRITE_TRANSLATION)
        state =
            state.copy(
                card = card,
                answer = "",
                check = null,
                wrongLetters = 0,
                hintsUsed = 0,
                listened = false,
                hintPenalty = hintPenalty,
                feedback = null,
                remaining = queue?.remaining ?: 0,
                finished = false,
                picked = null,
                input = input,
                chosen = emptyList(),
                tileCheck = null,
                translationShown = false,
            )
    }

    // Picks the card shape for the planned mode. Three cases fall back to a writing card whose
    // mode becomes WRITE_TRANSLATION, so the answer is reported under that mode: a pick with fewer
    // than MIN_PICK_OPTIONS options, a build answer that cannot be tiled, or dictation without
    // support.
    private fun cardFor(
        item: LearningItem,
        kind: CardKind,
        mode: TrainingMode,
        shownBefore: Int,
    ): TrainingCardUi =
        when (mode) {
            TrainingMode.PICK_ANSWER -> {
                val options = pickOptions(item, shownBefore)
                when {
                    options.size >= MIN_PICK_OPTIONS -> writtenCard(item, kind, mode).copy(showTranslation = false, options = options)
                    else -> writtenCard(item, kind, TrainingMode.WRITE_TRANSLATION)
                }
            }

            TrainingMode.BUILD_SENTENCE -> {
                // Checks the same side that start's build filter checked, so a card that passed
                // the filter normally gets tiles.
                if (usesTiles(buildAnswer(item))) {
                    buildCard(item, kind, shownBefore)
                } else {
                    writtenCard(item, kind, TrainingMode.WRITE_TRANSLATION)
                }
            }

            TrainingMode.DICTATION -> {
                if (dictationAvailable) {
                    dictationCard(item, kind, shownBefore)
                } else {
                    writtenCard(item, kind, TrainingMode.WRITE_TRANSLATION)
                }
            }

            else -> {
                writtenCard(item, kind, mode)
            }
        }

    /** «Собери предложение»: карточка с банком плиток; плитки-дистракторы
     *  берутся с той же стороны слова, что и ответ. */
    private fun buildCard(
        item: LearningItem,
        kind: CardKind,
        shownBefore: Int,
    ): TrainingCardUi {
        // The tile bank is built from the card's accepted variants, and distractors come from the
        // same side as the answer: the front when reversed, otherwise the back.
        val card = writtenCard(item, kind, TrainingMode.BUILD_SENTENCE).copy(showTranslation = false)
        val fromFront = card.reversed
        return card.copy(
            tiles = tileBank(item, card.accepted, shownBefore) { wanted -> if (fromFront) wanted.front else wanted.back },
        )
    }

    /** Диктант: ответ — лицевая сторона слова, перевод можно подсмотреть.
     *  Плитки есть, только если ответ подходит для них. */
    private fun dictationCard(
        item: LearningItem,
        kind: CardKind,
        shownBefore: Int,
    ): TrainingCardUi {
        // Both front and back hold the word itself, since the answer is the front; the translation
        // goes in a separate field, as the back's variants joined with commas or the trimmed back
        // when there are none.
        val accepted = answerVariants(item.front, item.type)
        val answer = accepted.firstOrNull().orEmpty()
        return TrainingCardUi(
            itemId = item.id,
            type = item.type,
            front = item.front,
            back = item.front,
            example = item.example,
            kind = kind,
            mode = TrainingMode.DICTATION,
            accepted = accepted,
            speech = speechText(item),
            tiles = if (usesTiles(answer)) tileBank(item, accepted, shownBefore) { wanted -> wanted.front } else emptyList(),
            translation = answerVariants(item.back, item.type).joinToString(", ").ifEmpty { item.back.trim() },
            showTranslation = service.settings.dictation.showTranslation,
        )
    }

    // Same direction rule as writtenCard for BUILD_SENTENCE: the front when the direction is
    // back-to-front, otherwise the back.
    private fun buildAnswer(item: LearningItem): String =
        when {
            service.settings.directionOf(TrainingMode.BUILD_SENTENCE) == CardDirection.BACK_TO_FRONT -> item.front
            else -> item.back
        }

    /** Банк плиток для ответа: слова ответа и дистракторы. Пустой, если ответ
     *  не подходит для плиток. */
    private fun tileBank(
        item: LearningItem,
        accepted: List<String>,
        shownBefore: Int,
        answerSide: (LearningItem) -> String,
    ): List<WordTile> {
        // Only the first accepted variant is split into tiles; other variants only affect
        // distractor choice.
        val answer = accepted.firstOrNull() ?: return emptyList()
        if (!usesTiles(answer)) return emptyList()
        // The seed depends only on the day, the item and the showing number. For epoch day 100, a
        // hash of 2 and shownBefore 1, it is 3100 + 26 + 1 = 3127. One generator drives both
        // distractor choice and bank order, so the bank repeats within a day.
        val random = Random(epochDay(clock()) * 31 + item.id.hashCode() * 13 + shownBefore)
        val pool = setItems.ifEmpty { itemsById.values.filter { it.setId == item.setId } }
        val distractors =
            tileDistractors(
                target = item,
                acceptedAnswers = accepted,
                setItems = pool,
                progressById = service.progress(),
                answerSide = answerSide,
                count = service.settings.tiles.distractorCount,
                random = random,
            )
        return buildTileBank(answer, distractors, random)
    }

    // Direction comes from the settings for the given mode; the prompt and the answer swap sides
    // when it is back-to-front.
    private fun writtenCard(
        item: LearningItem,
        kind: CardKind,
        mode: TrainingMode,
    ): TrainingCardUi {
        val reversed = service.settings.directionOf(mode) == CardDirection.BACK_TO_FRONT
        val prompt = if (reversed) item.back else item.front
        val answer = if (reversed) item.front else item.back
        // In reverse direction the front is the answer, so the example is passed through
        // maskAnswer with the front word.
        val example = if (reversed) item.example?.let { maskAnswer(it, item.front) } else item.example
        val accepted = answerVariants(answer, item.type)
        // The card counts as new when the item has no progress or a score of exactly 0.0.
        val progress = service.progress()[item.id]
        return TrainingCardUi(
            itemId = item.id,
            type = item.type,
            front = prompt,
            back = answer,
            example = example,
            kind = kind,
            mode = mode,
            accepted = accepted,
            showTranslation = (progress?.score ?: 0.0) == 0.0,
            reversed = reversed,
            speech = speechText(item),
        )
    }

    /** Варианты для «Выбора ответа»: правильное слово и дистракторы,
     *  перемешанные одним и тем же генератором на день. */
    private fun pickOptions(
        item: LearningItem,
        shownBefore: Int,
    ): List<PickOptionUi> {
        /** Текст варианта: лицевая сторона в обратном направлении, иначе
         *  варианты перевода через запятую. */
        fun optionText(
            reversed: Boolean,
            option: LearningItem,
        ): String =
            if (reversed) {
                // Reversed pick cards answer with the front, so each option shows a front;
                // otherwise options show translation variants.
                option.front.trim()
            } else {
                answerVariants(option.back, option.type).joinToString(", ").ifEmpty { option.back.trim() }
            }

        val settings = service.settings
        val reversed = settings.directionOf(TrainingMode.PICK_ANSWER) == CardDirection.BACK_TO_FRONT
        // Same seed scheme as tileBank with multiplier 7 instead of 13, so pick options and tiles
        // for one item are drawn from different sequences.
        val random = Random(epochDay(clock()) * 31 + item.id.hashCode() * 7 + shownBefore)
        val pool = setItems.ifEmpty { itemsById.values.filter { it.setId == item.setId } }
        // Asks for one fewer distractor than the configured option count, leaving a slot for the
        // correct word. If fewer come back, the card has fewer options, and cardFor falls back
        // under MIN_PICK_OPTIONS.
        val distractors =
            pickDistractors(
                target = item,
                setItems = pool,
                progressById = service.progress(),
                count = settings.pick.optionCount - 1,
                reversed = reversed,
                random = random,
            )
        // The correct option is the one whose id equals the item's id; speech is attached only
        // when options show the front side.
        val options =
            (listOf(item) + distractors).map {
                PickOptionUi(
                    itemId = it.id,
                    text = optionText(reversed, it),
                    correct = it.id == item.id,
                    speech = if (reversed) speechText(it) else "",
                )
            }
        // Shuffled with the same seeded generator, so the order of options is repeatable for the
        // same day, item and showing.
        return options.shuffled(random)
    }

    // Snapshot captured by exclude: the progress returned by the service call, the queue before
    // removal and the full screen state.
    private class Undo(
        val previous: ItemProgress,
        val queue: SessionQueue,
        val state: TrainingUiState,
    )

    // Mode sets shared by start, again and the daily session.
    companion object {
        /** Минимум вариантов выбора — меньше и «выбор» бессмыслен. */
        const val MIN_PICK_OPTIONS = 2

        /** Пауза перед автопереходом после выбора варианта. */
        const val PICK_AUTO_ADVANCE_MILLIS = 800L

        /**
         * Base modes of the daily session; dictation is only added through dailyModes.
         */
        val AVAILABLE_MODES =
            setOf(
                TrainingMode.WRITE_TRANSLATION,
                TrainingMode.PICK_ANSWER,
                TrainingMode.BUILD_SENTENCE,
            )

        /** Режимы, которые запускаются как отдельная практика. */
        val PRACTICE_TRAININGS =
            setOf(TrainingMode.PICK_ANSWER, TrainingMode.BUILD_SENTENCE, TrainingMode.DICTATION)

        /** Режимы ежедневной сессии; диктант добавляется, если он доступен. */
        fun dailyModes(dictationAvailable: Boolean): Set<TrainingMode> =
            if (dictationAvailable) AVAILABLE_MODES + TrainingMode.DICTATION else AVAILABLE_MODES
    }
}
