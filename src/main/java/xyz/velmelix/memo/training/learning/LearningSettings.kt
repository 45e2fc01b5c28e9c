/*
 * Shared training constants: speech rates, allowed setting ranges, the default session length and
 * the default card direction for each mode.
 */
/*
 * Holds the tunable parameters for spaced-repetition training: scoring, mastery, review
 * scheduling, ordering of new items, and per-mode options. Defaults are given in the constructor,
 * and the init block checks every value before the object can be used. The lookup functions
 * resolve per-mode values from sparse maps and fall back to fixed defaults, so callers never get
 * null. Nested settings objects provide the mode-specific values that the validation and
 * hint-penalty lookups read.
 */
package xyz.velmelix.memo.training.learning

/** Speech rate used for slow dictation playback. */
const val DICTATION_SLOW_RATE = 0.6

/**
 * Closed range, so both 0.5 and 1.5 are allowed.
 */
val SPEECH_RATE_RANGE = 0.5..1.5

/**
 * Both ends are included, so 0 and 10 are valid.
 */
val HARD_MISTAKES_RANGE = 0..10

/** Allowed number of options in the pick-answer trainer. */
val PICK_OPTION_RANGE = 4..6

/** Allowed number of distractor tiles in sentence building. */
val TILE_DISTRACTOR_RANGE = 2..4

const val DEFAULT_SESSION_LENGTH = 20

/** Sentence building asks from the back side; every other mode from the front. */
fun defaultDirectionOf(mode: TrainingMode): CardDirection =
    if (mode == TrainingMode.BUILD_SENTENCE) CardDirection.BACK_TO_FRONT else CardDirection.FRONT_TO_BACK

/**
 * Being a data class, variants are made with copy(), which calls the primary constructor again, so
 * every copy passes through the same init checks as the original.
 */
data class LearningSettings(
    val workingSetSize: Int = 10,
    val newItemsPerDay: Int = 14,
    /** --- Score / mastery --- */
    val masteryThreshold: Double = 50.0,
    /** Максимум recognition-очков в mastery. */
    val recognitionScoreCap: Double = 35.0,
    /** Дней, в которые был хотя бы один успех, чтобы считаться learned. */
    val minSuccessDays: Int = 2,
    /** То же для повторного заучивания после забывания. */
    val relearnMinSuccessDays: Int = 1,
    /**
     * Желаемая вероятность успеха на повторении. 0.70..0.99.
     */
    val desiredRetention: Double = 0.90,
    /** Cap интервала между повторениями (дни). */
    val maxIntervalDays: Int = 365,
    /** Cap на повторения за день. */
    val maxReviewsPerDay: Int = 100,
    /** Лимит возвратов в очередь для одного фрагмента в рамках сессии. */
    val maxRequeuesPerItem: Int = 2,
    /** Минимальный отрыв (в чужих вопросах) между повторением фрагмента внутри сессии. */
    val requeueGap: Int = 4,
    /**
     * Порядок подачи НОВЫХ фрагментов.
     */
    val newItemOrder: NewItemOrder = NewItemOrder.SMART,
    /**
     * Размер smart-окна для NewItemOrder.SMART (>= 1).
     */
    val smartWindow: Int = 20,
    /**
     * Максимальная доля фраз (0..1).
     */
    val maxPhraseShare: Double = 0.5,
    /**
     * Порог доли для phrase-старта (0..1).
     */
    val phraseReadyShare: Double = 0.7,
    val writing: WritingSettings = WritingSettings(),
    val flashcards: FlashcardSettings = FlashcardSettings(),
    val pick: PickSettings = PickSettings(),
    val tiles: TileSettings = TileSettings(),
    val dictation: DictationSettings = DictationSettings(),
    val speech: SpeechSettings = SpeechSettings(),
    /**
     * Очки за оценку ответа (EASY/GOOD/HARD/AGAIN).
     * Отсутствующий grade → 0.
     */
    val gradePoints: Map<Grade, Double> = mapOf(
        Grade.EASY to 15.0,
        Grade.GOOD to 10.0,
        Grade.HARD to 3.0,
        Grade.AGAIN to -8.0,
    ),
    /** Множитель очков за фрагмент по режиму. */
    val modeWeights: Map<TrainingMode, Double> = mapOf(
        TrainingMode.WRITE_TRANSLATION to 1.0,
        TrainingMode.DICTATION to 1.0,
        TrainingMode.FILL_GAP to 0.9,
        TrainingMode.BUILD_SENTENCE to 1.0,
        TrainingMode.FLASHCARDS to 0.7,
        TrainingMode.PICK_ANSWER to 0.5,
        TrainingMode.MATCH_PAIRS to 0.5,
    ),
    /**
     * Какие режимы включены в настройках.
     */
    val enabledModes: Set<TrainingMode> = TrainingMode.entries.toSet(),
    /**
     * Длина последовательности (вопросов) на режим: сколько вопросов одного режима идёт
     * подряд перед переключением.
     */
    val sessionLengths: Map<TrainingMode, Int> = emptyMap(),
    /**
     * Направление показа по режиму (см. [CardDirection]).
     */
    val modeDirections: Map<TrainingMode, CardDirection> = emptyMap(),
    /**
     * Кнопки озвучки по режиму, дефолт ВКЛ.
     */
    val speakButtons: Map<TrainingMode, Boolean> = emptyMap(),
    /** Диапазон шкалы очков (score). */
    val scoreRange: ClosedFloatingPointRange<Double> = -100.0..100.0,
    /**
     * Случайный разброс интервалов повторения.
     */
    val intervalFuzz: Boolean = true,
) {
    // Each require throws IllegalArgumentException on the first failed rule, so an invalid
    // combination never yields an instance; the message lambda is evaluated only on failure.
    init {
        require(workingSetSize >= 1) { "workingSetSize must be >= 1" }
        require(newItemsPerDay >= 0) { "newItemsPerDay must be >= 0" }
        // Both bounds are inclusive: 0.70 and 0.99 pass, while 0.995 or 1.0 fail.
        require(desiredRetention in 0.70..0.99) { "desiredRetention must be in 0.70..0.99" }
        require(maxIntervalDays >= 1) { "maxIntervalDays must be >= 1" }
        // Only modes present in the map are checked, so an empty map passes; modes without an
        // entry get 20 from sessionLengthOf.
        require(sessionLengths.values.all { it >= 1 }) { "session lengths must be >= 1" }
        // A value of zero would make an item count as learned with no successful day at all, so
        // both counts must be at least one.
        require(minSuccessDays >= 1 && relearnMinSuccessDays >= 1) { "success days must be >= 1" }
        require(smartWindow >= 1) { "smartWindow must be >= 1" }
        // This is a closed range: 0.0 and 1.0 are accepted, and values such as 1.2 are rejected.
        require(maxPhraseShare in 0.0..1.0) { "maxPhraseShare must be in 0..1" }
        require(phraseReadyShare in 0.0..1.0) { "phraseReadyShare must be in 0..1" }
        require(writing.hintPenalty >= 0.0) { "hintPenalty must be >= 0" }
        // The bounds come from the HARD_MISTAKES_RANGE constant, which is defined outside this
        // class.
        require(writing.hardMistakes in HARD_MISTAKES_RANGE) {
            "writing.hardMistakes must be in $HARD_MISTAKES_RANGE"
        }
        // This goes through pointsFor rather than the map directly. A map without an AGAIN key
        // yields 0.0 and passes, while a positive value such as 5.0 is rejected; the default of
        // -8.0 passes.
        require(pointsFor(Grade.AGAIN) <= 0.0) { "points for a wrong answer must be <= 0" }
        // Known flashcards may only add points and unknown ones may only subtract, so the sign of
        // each outcome is fixed.
        require(flashcards.knownPoints >= 0.0) { "flashcards.knownPoints must be >= 0" }
        require(flashcards.unknownPoints <= 0.0) { "flashcards.unknownPoints must be <= 0" }
        require(flashcards.hintPenalty >= 0.0) { "flashcards.hintPenalty must be >= 0" }
        // This check, and the tile and speech checks below, compare against range constants
        // declared outside this class.
        require(pick.optionCount in PICK_OPTION_RANGE) { "pick.optionCount must be in $PICK_OPTION_RANGE" }
        require(tiles.distractorCount in TILE_DISTRACTOR_RANGE) { "tiles.distractorCount must be in $TILE_DISTRACTOR_RANGE" }
        require(tiles.weight >= 0.0) { "tiles.weight must be >= 0" }
        require(tiles.hintPenalty >= 0.0) { "tiles.hintPenalty must be >= 0" }
        require(speech.rate in SPEECH_RATE_RANGE) { "speech.rate must be in $SPEECH_RATE_RANGE" }
    }

    // With the default map, GOOD gives 10.0 and AGAIN gives -8.0. No exception is thrown for a
    // grade the map lacks.
    fun pointsFor(grade: Grade): Double = gradePoints[grade] ?: 0.0

    /**
     * Множитель очков за success конкретного режима (дефолт = 1.0).
     */
    fun weightOf(mode: TrainingMode): Double = modeWeights[mode] ?: 1.0

    /** Для ввода тайлами — вес из настроек тайлов, иначе вес режима. */
    fun weightOf(mode: TrainingMode, input: AnswerInput): Double =
        if (input == AnswerInput.TILES) tiles.weight else weightOf(mode)

    /** Способ ввода для режима из настроек тайлов, иначе AUTO. */
    fun inputModeOf(mode: TrainingMode): InputMode = tiles.inputModes[mode] ?: InputMode.AUTO

    /** Длина последовательности режима (дефолт = 20, если не настроен). */
    fun sessionLengthOf(mode: TrainingMode): Int = sessionLengths[mode] ?: DEFAULT_SESSION_LENGTH

    /** Направление показа по режиму (дефолт — [defaultDirectionOf]). */
    fun directionOf(mode: TrainingMode): CardDirection = modeDirections[mode] ?: defaultDirectionOf(mode)

    /** Показывать ли кнопки озвучки в режиме (дефолт — да). */
    fun showsSpeakButtons(mode: TrainingMode): Boolean = speakButtons[mode] ?: true

    /**
     * Сколько снимается очков за подсказку в режиме; в остальных режимах — 0.
     */
    fun hintPenaltyFor(mode: TrainingMode): Double = when (mode) {
        // Every branch returns a penalty that init has already checked to be >= 0, so the result
        // is never negative. For example, PICK_ANSWER falls to the else branch and returns 0.0.
        TrainingMode.WRITE_TRANSLATION -> writing.hintPenalty
        TrainingMode.FLASHCARDS -> flashcards.hintPenalty
        // Both modes share the tile penalty, so changing tiles.hintPenalty affects both of them.
        TrainingMode.BUILD_SENTENCE, TrainingMode.DICTATION -> tiles.hintPenalty
        else -> 0.0
    }
}
