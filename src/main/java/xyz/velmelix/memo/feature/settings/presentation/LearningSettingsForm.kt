/*
 * Checks form text as an integer within a range, after trimming surrounding whitespace.
 */
package xyz.velmelix.memo.feature.settings.presentation

import kotlin.ranges.IntRange
import kotlin.math.roundToInt
import xyz.velmelix.memo.training.learning.DictationSettings
import xyz.velmelix.memo.training.learning.FlashcardSettings
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.HARD_MISTAKES_RANGE
import xyz.velmelix.memo.training.learning.LearningSettings
import xyz.velmelix.memo.training.learning.NeuralVoice
import xyz.velmelix.memo.training.learning.NewItemOrder
import xyz.velmelix.memo.training.learning.PICK_OPTION_RANGE
import xyz.velmelix.memo.training.learning.PickSettings
import xyz.velmelix.memo.training.learning.SpeechEngine
import xyz.velmelix.memo.training.learning.SpeechSettings
import xyz.velmelix.memo.training.learning.TILE_DISTRACTOR_RANGE
import xyz.velmelix.memo.training.learning.TileSettings
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.WritingSettings

/** true, если строка — целое число в диапазоне [range]. */
fun String.isIntIn(range: IntRange): Boolean = intIn(range) != null

/**
 * Null for blank, non-numeric, Int-overflowing or out-of-range text; " 5 " in 1..10 gives 5.
 */
private fun String.intIn(range: IntRange): Int? =
    trim().toIntOrNull()?.takeIf { it in range }


/*
 * Converts between the stored LearningSettings and a flat editable form of strings, flags and
 * enums. from() renders settings as text: fractions become whole percents through roundToInt, and
 * stored negative point values become positive magnitudes. toSettings(base) goes the other way. It
 * parses each field against a companion range, gives up with null at the first failure, and
 * otherwise copies base with the form's values, merging the per-mode maps over base's own. mode()
 * and withMode() read and edit the per-mode sub-forms, so `modes` needs an entry for every mode
 * looked up, which from() supplies for all TrainingMode.entries.
 */
// The learning settings as editable text-field values.
//
// `toSettings()` validates the fields — every numeric field must be an integer inside its
// range — and only then builds the domain LearningSettings. Percentages are entered as
// whole percents and converted to fractions only on valid output (15 -> 0.15, 90 -> 0.9).
data class LearningSettingsForm(
    val workingSetSize: String,
    val newItemsPerDay: String,
    val masteryThreshold: String,
    val minSuccessDays: String,
    val desiredRetentionPercent: String,
    val maxIntervalDays: String,
    val maxReviewsPerDay: String,
    val newItemOrder: NewItemOrder,
    val modes: Map<TrainingMode, ModeSettingsForm>,
    val writing: WritingSettingsForm,
    val flashcards: FlashcardSettingsForm,
    // Point rewards and multiple-choice setup: all numeric, all inside their ranges.
    val points: AnswerPointsForm = AnswerPointsForm("10", "3", "8"),
    val pickOptionCount: String = PickSettings().optionCount.toString(),
    val speechAuto: Boolean = SpeechSettings().autoSpeak,
    val speechRatePercent: String = "100",
    // Which engine and voice speak the audio; defaults to the speech settings' defaults.
    val speechEngine: SpeechEngine = SpeechSettings().engine,
    val speechVoice: NeuralVoice = SpeechSettings().voice,
    // Tile setup; validated regardless of which modes are enabled.
    val tiles: TileSettingsForm = TileSettingsForm(),
    // The dictation trainer's own switches.
    val ignoreDiacritics: Boolean = DictationSettings().ignoreDiacritics,
    val dictationShowTranslation: Boolean = DictationSettings().showTranslation
) {
    /**
     * getValue throws NoSuchElementException when the mode has no entry. Forms built by from()
     * hold every TrainingMode, but a form constructed with a partial map fails here.
     */
    fun mode(mode: TrainingMode): ModeSettingsForm = modes.getValue(mode)

    /**
     * Reads the current sub-form through mode(), so the same missing-key rule applies. The map `+`
     * then replaces only that mode's entry and returns a new form, leaving the receiver unchanged.
     */
    fun withMode(
        mode: TrainingMode,
        update: (ModeSettingsForm) -> ModeSettingsForm
    ): LearningSettingsForm =
        copy(modes = modes + (mode to update(mode(mode))))

    // The validated settings, or null when any field is not an integer inside its range
    // or the resulting settings can't be built.
    fun toSettings(base: LearningSettings): LearningSettings? {
        // Fields are checked in a fixed order and the first failure returns at once, so the caller
        // learns only that something is invalid, not which field. For example, workingSetSize "0"
        // lies outside 1..100 and yields null before any later field is read.
        val workingSet = workingSetSize.intIn(WORKING_SET_RANGE) ?: return null
        val newPerDay = newItemsPerDay.intIn(NEW_PER_DAY_RANGE) ?: return null
        val mastery = masteryThreshold.intIn(MASTERY_RANGE) ?: return null
        val minDays = minSuccessDays.intIn(MIN_DAYS_RANGE) ?: return null
        // "90" passes 70..99 and becomes 0.9 below; "100" and "65" both give null.
        val retention = desiredRetentionPercent.intIn(RETENTION_PERCENT_RANGE) ?: return null
        val maxInterval = maxIntervalDays.intIn(MAX_INTERVAL_RANGE) ?: return null
        val maxReviews = maxReviewsPerDay.intIn(MAX_REVIEWS_RANGE) ?: return null
        // Because mapValues is inline, the `return null` in the lambda returns from toSettings
        // itself, so one bad weight in any mode rejects the whole form. Weight "150" becomes 1.5.
        val weights = modes.mapValues { (_, mode) ->
            (mode.weightPercent.intIn(WEIGHT_RANGE) ?: return null) / 100.0
        }
        // The writing hint penalty shares its 0..20 range with the tile hint penalty below.
        val penalty = writing.hintPenalty.intIn(HINT_PENALTY_RANGE) ?: return null
        val hardMistakes = writing.hardMistakes.intIn(HARD_MISTAKES) ?: return null
        // All three answer-point fields share POINTS_RANGE; "wrong" is negated only when the grade
        // map is built.
        val goodPoints = points.correct.intIn(POINTS_RANGE) ?: return null
        val hardPoints = points.withMistakes.intIn(POINTS_RANGE) ?: return null
        val wrongPoints = points.wrong.intIn(POINTS_RANGE) ?: return null
        // unknownPoints is entered as a magnitude and negated when FlashcardSettings is built, so
        // "4" is stored as -4.0.
        val swipeKnown = flashcards.knownPoints.intIn(SWIPE_RANGE) ?: return null
        val swipeUnknown = flashcards.unknownPoints.intIn(SWIPE_RANGE) ?: return null
        val swipeHint = flashcards.hintPenalty.intIn(SWIPE_RANGE) ?: return null
        val pickOptions = pickOptionCount.intIn(PICK_OPTIONS) ?: return null
        // "120" passes 50..150 and becomes a rate of 1.2.
        val speechRate = speechRatePercent.intIn(SPEECH_RATE_PERCENT) ?: return null
        val tileDistractors = tiles.distractorCount.intIn(TILE_DISTRACTORS) ?: return null
        // Tile weight uses the same 10..200 percent range as the mode weights, so "250" yields
        // null.
        val tileWeight = tiles.weightPercent.intIn(WEIGHT_RANGE) ?: return null
        val tileHint = tiles.hintPenalty.intIn(HINT_PENALTY_RANGE) ?: return null
        // Same non-local return as the weights; session lengths stay whole numbers.
        val lengths = modes.mapValues { (_, mode) ->
            mode.sessionLength.intIn(SESSION_RANGE) ?: return null
        }
        // Building the settings may still fail; that also yields null.
        return runCatching {
            // Fields the form does not cover keep their base values. The per-mode maps are merged
            // with `+`, so the form's entries win and modes missing from the form keep their saved
            // values. enabledModes is replaced rather than merged, so a mode absent from `modes`
            // ends up disabled. Only the input choices of TILE_MODES reach tiles.inputModes. Any
            // exception thrown while constructing these objects becomes null through runCatching.
            base.copy(
                workingSetSize = workingSet,
                newItemsPerDay = newPerDay,
                masteryThreshold = mastery.toDouble(),
                minSuccessDays = minDays,
                desiredRetention = retention / 100.0,
                maxIntervalDays = maxInterval,
                maxReviewsPerDay = maxReviews,
                newItemOrder = newItemOrder,
                writing = WritingSettings(
                    ignorePunctuation = writing.ignorePunctuation,
                    hintPenalty = penalty.toDouble(),
                    hardMistakes = hardMistakes
                ),
                flashcards = FlashcardSettings(
                    knownPoints = swipeKnown.toDouble(),
                    unknownPoints = -swipeUnknown.toDouble(),
                    hintPenalty = swipeHint.toDouble()
                ),
                pick = PickSettings(optionCount = pickOptions),
                // Saved input modes, overridden by the form's inputs for the tile modes.
                tiles = TileSettings(
                    inputModes = base.tiles.inputModes + modes
                        .filterKeys { it in TILE_MODES }
                        .mapValues { it.value.input },
                    distractorCount = tileDistractors,
                    weight = tileWeight / 100.0,
                    hintPenalty = tileHint.toDouble()
                ),
                dictation = DictationSettings(
                    ignoreDiacritics = ignoreDiacritics,
                    showTranslation = dictationShowTranslation
                ),
                speech = SpeechSettings(
                    autoSpeak = speechAuto,
                    rate = speechRate / 100.0,
                    engine = speechEngine,
                    voice = speechVoice
                ),
                gradePoints = base.gradePoints + mapOf(
                    Grade.GOOD to goodPoints.toDouble(),
                    Grade.HARD to hardPoints.toDouble(),
                    // Stored negated: the field holds a magnitude.
                    Grade.AGAIN to -wrongPoints.toDouble()
                ),
                modeWeights = base.modeWeights + weights,
                enabledModes = modes.filterValues { it.enabled }.keys,
                sessionLengths = base.sessionLengths + lengths,
                // Per-mode values from the form override the saved ones.
                modeDirections = base.modeDirections + modes.mapValues { it.value.direction },
                speakButtons = base.speakButtons + modes.mapValues { it.value.speakButtons }
            )
        }.getOrNull()
    }

    /**
     * The ranges toSettings checks against; three of them alias ranges imported from the training
     * package.
     */
    companion object {
        // The valid ranges of the numeric fields; toSettings() rejects values outside them.
        val WORKING_SET_RANGE = 1..100
        /**
         * Zero is allowed here, so a day can introduce no new items, unlike most counts, which
         * start at 1.
         */
        val NEW_PER_DAY_RANGE = 0..500
        /**
         * Entered as a whole number but stored as a Double; from() rounds it back for display.
         */
        val MASTERY_RANGE = 10..100
        val MIN_DAYS_RANGE = 1..7
        val RETENTION_PERCENT_RANGE = 70..99
        val MAX_INTERVAL_RANGE = 1..3650
        val MAX_REVIEWS_RANGE = 1..2000
        val HINT_PENALTY_RANGE = 0..20
        /**
         * Aliases, so these bounds come from the training package rather than from this form.
         */
        val HARD_MISTAKES = HARD_MISTAKES_RANGE
        val PICK_OPTIONS = PICK_OPTION_RANGE
        val TILE_DISTRACTORS = TILE_DISTRACTOR_RANGE
        /**
         * As fractions the weights run from 0.1 to 2.0 after division by 100.
         */
        val WEIGHT_RANGE = 10..200
        /**
         * Because unknownPoints is negated on output, its stored value lies in -10..0, while
         * knownPoints and hintPenalty stay in 0..10.
         */
        val SWIPE_RANGE = 0..10
        val SESSION_RANGE = 1..500
        /**
         * Maps to a stored speech rate of 0.5 to 1.5.
         */
        val SPEECH_RATE_PERCENT = 50..150
        // Answer reward magnitudes; the wrong-answer points are stored negated.
        val POINTS_RANGE = 0..50
        /**
         * The input choice of any other mode is carried in the form but ignored by toSettings.
         */
        val TILE_MODES = setOf(TrainingMode.BUILD_SENTENCE, TrainingMode.DICTATION)

        /**
         * from() does no range checking: a stored value outside its range is shown as is, and
         * toSettings returns null until the user edits it. Rounding makes the round trip lossy for
         * values that are not whole numbers or whole percents, while a retention of 0.9 shows as
         * "90" and saves back as 0.9.
         */
        fun from(settings: LearningSettings): LearningSettingsForm = LearningSettingsForm(
            workingSetSize = settings.workingSetSize.toString(),
            newItemsPerDay = settings.newItemsPerDay.toString(),
            masteryThreshold = settings.masteryThreshold.roundToInt().toString(),
            minSuccessDays = settings.minSuccessDays.toString(),
            desiredRetentionPercent = (settings.desiredRetention * 100).roundToInt().toString(),
            maxIntervalDays = settings.maxIntervalDays.toString(),
            maxReviewsPerDay = settings.maxReviewsPerDay.toString(),
            newItemOrder = settings.newItemOrder,
            modes = TrainingMode.entries.associateWith { mode ->
                ModeSettingsForm(
                    enabled = mode in settings.enabledModes,
                    weightPercent = (settings.weightOf(mode) * 100).roundToInt().toString(),
                    direction = settings.directionOf(mode),
                    sessionLength = settings.sessionLengthOf(mode).toString(),
                    speakButtons = settings.showsSpeakButtons(mode),
                    // Per-trainer input mode.
                    input = settings.inputModeOf(mode)
                )
            },
            writing = WritingSettingsForm(
                ignorePunctuation = settings.writing.ignorePunctuation,
                hintPenalty = settings.writing.hintPenalty.roundToInt().toString(),
                hardMistakes = settings.writing.hardMistakes.toString()
            ),
            points = AnswerPointsForm(
                correct = settings.pointsFor(Grade.GOOD).roundToInt().toString(),
                withMistakes = settings.pointsFor(Grade.HARD).roundToInt().toString(),
                // Negated: the field shows a positive magnitude.
                wrong = (-settings.pointsFor(Grade.AGAIN)).roundToInt().toString()
            ),
            flashcards = FlashcardSettingsForm(
                knownPoints = settings.flashcards.knownPoints.roundToInt().toString(),
                // Stored negative, shown positive: the field is a magnitude like "wrong".
                unknownPoints = (-settings.flashcards.unknownPoints).roundToInt().toString(),
                hintPenalty = settings.flashcards.hintPenalty.roundToInt().toString()
            ),
            pickOptionCount = settings.pick.optionCount.toString(),
            speechAuto = settings.speech.autoSpeak,
            speechRatePercent = (settings.speech.rate * 100).roundToInt().toString(),
            speechEngine = settings.speech.engine,
            speechVoice = settings.speech.voice,
            tiles = TileSettingsForm(
                distractorCount = settings.tiles.distractorCount.toString(),
                weightPercent = (settings.tiles.weight * 100).roundToInt().toString(),
                hintPenalty = settings.tiles.hintPenalty.roundToInt().toString()
            ),
            ignoreDiacritics = settings.dictation.ignoreDiacritics,
            dictationShowTranslation = settings.dictation.showTranslation
        )
    }
}
