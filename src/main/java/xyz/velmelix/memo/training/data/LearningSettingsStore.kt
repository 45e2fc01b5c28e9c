/*
 * Reads and writes the full learning settings as string key–value pairs in an AppSettingsStore,
 * and serves them through LearningSettingsProvider. Reads go through current, which caches one
 * parsed LearningSettings and parses again only when SyncedSettings' revision differs from the
 * revision recorded with the cache. save writes every persisted key and fills that same cache.
 * load builds each field from its key with a typed parser that falls back to the default's value,
 * and applies migrations for BUILD_SENTENCE and the old shared session length. defaultValues runs
 * save against an in-memory map to list every key with its default string.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.training.learning.CardDirection
import xyz.velmelix.memo.training.learning.DictationSettings
import xyz.velmelix.memo.training.learning.FlashcardSettings
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.InputMode
import xyz.velmelix.memo.training.learning.LearningSettings
import xyz.velmelix.memo.training.learning.LearningSettingsProvider
import xyz.velmelix.memo.training.learning.NeuralVoice
import xyz.velmelix.memo.training.learning.NewItemOrder
import xyz.velmelix.memo.training.learning.PickSettings
import xyz.velmelix.memo.training.learning.SpeechEngine
import xyz.velmelix.memo.training.learning.SpeechSettings
import xyz.velmelix.memo.training.learning.TileSettings
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.WritingSettings
import xyz.velmelix.memo.training.learning.pace
import xyz.velmelix.memo.training.learning.withPace

/**
 * Persists the whole [LearningSettings] through an [AppSettingsStore].
 *
 * Per-mode keys live under "learning.mode.<mode>.*". The reads are lenient — a missing key falls back to
 * [LearningSettings]' own default, and a corrupt value silently degrades to the default instead of crashing.
 */
class LearningSettingsStore(
    private val store: AppSettingsStore,
) : LearningSettingsProvider {

    /**
     * The last parsed or saved settings. It is null until the first read or save, and a null cache
     * always forces a load.
     */
    private var cached: LearningSettings? = null
    /**
     * The revision the cache was taken at. The initial -1 goes with a null cache, so the first
     * access always loads.
     */
    private var cachedRevision = -1L

    /** @inheritDoc The knobs are global (not per-collection). */
    override fun settingsFor(setId: String?): LearningSettings = current

    /**
     * The settings as last read, re-read only when the [SyncedSettings] revision changes.
     */
    val current: LearningSettings
        get() {
            // The revision is read before load runs. If the revision moves during the load, the
            // cache is tagged with the older value, and the next read loads again.
            val revision = SyncedSettings.revision.value
            val existing = cached
            // Any revision change throws away the whole cached object; there is no per-key
            // refresh.
            if (existing != null && cachedRevision == revision) return existing
            // load is called only from here. Values written straight into the AppSettingsStore are
            // therefore not seen until the revision changes.
            return load().also {
                cached = it
                cachedRevision = revision
            }
        }

    /** Persist [settings] and cache them. */
    fun save(settings: LearningSettings) {
        // Every value is written in its toString or name form, so the read helpers must parse
        // exactly these forms. Int and Double use their string parsers, booleans must be lowercase
        // true or false, and enums are matched by exact constant name.
        store.putString(KEY_WORKING_SET, settings.workingSetSize.toString())
        store.putString(KEY_NEW_PER_DAY, settings.newItemsPerDay.toString())
        store.putString(KEY_MASTERY, settings.masteryThreshold.toString())
        store.putString(KEY_MIN_DAYS, settings.minSuccessDays.toString())
        store.putString(KEY_RETENTION, settings.desiredRetention.toString())
        store.putString(KEY_MAX_INTERVAL, settings.maxIntervalDays.toString())
        store.putString(KEY_MAX_REVIEWS, settings.maxReviewsPerDay.toString())
        store.putString(KEY_ORDER, settings.newItemOrder.name)
        store.putString(KEY_IGNORE_PUNCTUATION, settings.writing.ignorePunctuation.toString())
        store.putString(KEY_HINT_PENALTY, settings.writing.hintPenalty.toString())
        store.putString(KEY_HARD_MISTAKES, settings.writing.hardMistakes.toString())
        // There is one key per Grade entry, named learning.points.<grade in lowercase>.
        for (grade in Grade.entries) {
            store.putString(gradePointsKey(grade), settings.pointsFor(grade).toString())
        }
        store.putString(KEY_SWIPE_KNOWN, settings.flashcards.knownPoints.toString())
        store.putString(KEY_SWIPE_UNKNOWN, settings.flashcards.unknownPoints.toString())
        store.putString(KEY_SWIPE_HINT, settings.flashcards.hintPenalty.toString())
        store.putString(KEY_PICK_OPTIONS, settings.pick.optionCount.toString())
        store.putString(KEY_TILE_DISTRACTORS, settings.tiles.distractorCount.toString())
        store.putString(KEY_TILE_WEIGHT, settings.tiles.weight.toString())
        store.putString(KEY_TILE_HINT, settings.tiles.hintPenalty.toString())
        store.putString(KEY_DICTATION_DIACRITICS, settings.dictation.ignoreDiacritics.toString())
        store.putString(KEY_DICTATION_TRANSLATION, settings.dictation.showTranslation.toString())
        store.putString(KEY_SPEECH_AUTO, settings.speech.autoSpeak.toString())
        store.putString(KEY_SPEECH_RATE, settings.speech.rate.toString())
        store.putString(KEY_SPEECH_ENGINE, settings.speech.engine.name)
        store.putString(KEY_SPEECH_VOICE, settings.speech.voice.name)
        // Keys are written for every TrainingMode, whether it is enabled or not. A disabled mode
        // thus keeps its weight, direction, session length, speak-button flag and input mode.
        // KEY_LEGACY_SESSION is never written, so after a save each mode's own session key wins
        // over the shared legacy length on read.
        for (mode in TrainingMode.entries) {
            store.putString(modeEnabledKey(mode), (mode in settings.enabledModes).toString())
            store.putString(modeWeightKey(mode), settings.weightOf(mode).toString())
            store.putString(modeDirectionKey(mode), settings.directionOf(mode).name)
            store.putString(modeSessionKey(mode), settings.sessionLengthOf(mode).toString())
            store.putString(modeSpeakButtonsKey(mode), settings.showsSpeakButtons(mode).toString())
            store.putString(modeInputKey(mode), settings.inputModeOf(mode).name)
        }
        // The value just written is already in hand — cache it directly (no reparse of our own write).
        cached = settings
        // Recording the current revision means the next read of current returns this exact object
        // until the revision moves.
        cachedRevision = SyncedSettings.revision.value
    }

    /**
     * Fields without a key here are not persisted and always come from a fresh default.
     */
    private fun load(): LearningSettings {
        val defaults = LearningSettings()
        // A bad value in a single key already falls back inside int, dbl, bool or enum.
        // runCatching also catches anything thrown while the settings objects are being built. In
        // that case the whole result becomes defaults, and every stored value is dropped.
        val result = runCatching {
            LearningSettings(
                workingSetSize = int(KEY_WORKING_SET, defaults.workingSetSize),
                newItemsPerDay = int(KEY_NEW_PER_DAY, defaults.newItemsPerDay),
                masteryThreshold = dbl(KEY_MASTERY, defaults.masteryThreshold),
                minSuccessDays = int(KEY_MIN_DAYS, defaults.minSuccessDays),
                desiredRetention = dbl(KEY_RETENTION, defaults.desiredRetention),
                maxIntervalDays = int(KEY_MAX_INTERVAL, defaults.maxIntervalDays),
                maxReviewsPerDay = int(KEY_MAX_REVIEWS, defaults.maxReviewsPerDay),
                newItemOrder = enum(KEY_ORDER, defaults.newItemOrder),
                writing = WritingSettings(
                    ignorePunctuation = bool(KEY_IGNORE_PUNCTUATION, defaults.writing.ignorePunctuation),
                    hintPenalty = dbl(KEY_HINT_PENALTY, defaults.writing.hintPenalty),
                    hardMistakes = int(KEY_HARD_MISTAKES, defaults.writing.hardMistakes),
                ),
                gradePoints = Grade.entries.associateWith { dbl(gradePointsKey(it), defaults.pointsFor(it)) },
                flashcards = FlashcardSettings(
                    knownPoints = dbl(KEY_SWIPE_KNOWN, defaults.flashcards.knownPoints),
                    unknownPoints = dbl(KEY_SWIPE_UNKNOWN, defaults.flashcards.unknownPoints),
                    hintPenalty = dbl(KEY_SWIPE_HINT, defaults.flashcards.hintPenalty),
                ),
                pick = PickSettings(optionCount = int(KEY_PICK_OPTIONS, defaults.pick.optionCount)),
                tiles = TileSettings(
                    inputModes = TrainingMode.entries.associateWith { mode ->
                        enum(modeInputKey(mode), defaults.inputModeOf(mode))
                    },
                    distractorCount = int(KEY_TILE_DISTRACTORS, defaults.tiles.distractorCount),
                    weight = dbl(KEY_TILE_WEIGHT, defaults.tiles.weight),
                    hintPenalty = dbl(KEY_TILE_HINT, defaults.tiles.hintPenalty),
                ),
                dictation = DictationSettings(
                    ignoreDiacritics = bool(KEY_DICTATION_DIACRITICS, defaults.dictation.ignoreDiacritics),
                    showTranslation = bool(KEY_DICTATION_TRANSLATION, defaults.dictation.showTranslation),
                ),
                speech = SpeechSettings(
                    autoSpeak = bool(KEY_SPEECH_AUTO, defaults.speech.autoSpeak),
                    rate = dbl(KEY_SPEECH_RATE, defaults.speech.rate),
                    engine = enum(KEY_SPEECH_ENGINE, defaults.speech.engine),
                    voice = enum(KEY_SPEECH_VOICE, defaults.speech.voice),
                ),
                enabledModes = TrainingMode.entries.filter { bool(modeEnabledKey(it), it in defaults.enabledModes) }.toSet(),
                modeWeights = TrainingMode.entries.associateWith { mode ->
                    val stored = dbl(modeWeightKey(mode), defaults.weightOf(mode))
                    // BUILD_SENTENCE weight migration. While KEY_TILE_WEIGHT has never been
                    // written, a stored weight exactly equal to LEGACY_BUILD_WEIGHT is replaced by
                    // the current default. For example, a stored 0.8 with no tile-weight key reads
                    // as defaults.weightOf(BUILD_SENTENCE). save always writes KEY_TILE_WEIGHT, so after
                    // any save a stored 0.8 is kept as it is.
                    if (
                        mode == TrainingMode.BUILD_SENTENCE &&
                        store.getString(KEY_TILE_WEIGHT) == null &&
                        stored == LEGACY_BUILD_WEIGHT
                    ) {
                        defaults.weightOf(mode)
                    } else {
                        stored
                    }
                },
                sessionLengths = TrainingMode.entries.associateWith { mode ->
                    // A per-mode key wins; otherwise fall back to the legacy shared length, so an upgrade
                    // keeps every mode where the single slider had put it.
                    int(modeSessionKey(mode), int(KEY_LEGACY_SESSION, defaults.sessionLengthOf(mode)))
                },
                modeDirections = TrainingMode.entries.associateWith { mode ->
                    val stored = enum(modeDirectionKey(mode), defaults.directionOf(mode))
                    // The same KEY_TILE_WEIGHT gate applies to direction, but here the check
                    // ignores the value. Any stored BUILD_SENTENCE direction reads as the default
                    // until the tile-weight key exists.
                    val migrateSentenceDirection =
                        mode == TrainingMode.BUILD_SENTENCE && store.getString(KEY_TILE_WEIGHT) == null
                    if (migrateSentenceDirection) defaults.directionOf(mode) else stored
                },
                speakButtons = TrainingMode.entries.associateWith { mode ->
                    bool(modeSpeakButtonsKey(mode), defaults.showsSpeakButtons(mode))
                },
            )
        }
        // defaults comes back here only when construction threw. Keys that were missing or bad have
        // already been replaced one field at a time.
        val settings = result.getOrDefault(defaults)
        // withPace is applied to every result, including the default fallback, and uses the pace
        // read from that same result.
        return settings.withPace(settings.pace)
    }

    /** The stored [Int] for [key], or [fallback] when the key is absent or non-integer. */
    private fun int(key: String, fallback: Int): Int =
        store.getString(key)?.toIntOrNull() ?: fallback

    /** The stored [Double] for [key], or [fallback] when the key is absent or non-numeric. */
    private fun dbl(key: String, fallback: Double): Double =
        store.getString(key)?.toDoubleOrNull() ?: fallback

    /** The stored [Boolean] for [key], or [fallback] when the key is absent or not a boolean. */
    private fun bool(key: String, fallback: Boolean): Boolean =
        store.getString(key)?.toBooleanStrictOrNull() ?: fallback

    /** The stored enum constant by name, or [fallback] when absent/unknown. */
    private inline fun <reified E : Enum<E>> enum(key: String, fallback: E): E =
        store.getString(key)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: fallback

    /**
     * The key builders below lowercase the enum name. Renaming a TrainingMode or Grade constant
     * therefore moves its key, and the value stored under the old name is no longer read.
     */
    companion object {
        /**
         * The general scheduling keys all share the learning. prefix. Their values are parsed as
         * Int or Double on read.
         */
        const val KEY_WORKING_SET = "learning.working_set_size"
        const val KEY_NEW_PER_DAY = "learning.new_items_per_day"
        const val KEY_MASTERY = "learning.mastery_threshold"
        const val KEY_MIN_DAYS = "learning.min_success_days"
        const val KEY_RETENTION = "learning.desired_retention"
        const val KEY_MAX_INTERVAL = "learning.max_interval_days"
        const val KEY_MAX_REVIEWS = "learning.max_reviews_per_day"

        /** The old shared session length; per-mode session lengths fall back to it on read. */
        const val KEY_LEGACY_SESSION = "learning.session_length"
        /**
         * Stores the NewItemOrder constant name. An unknown name reads as the default order.
         */
        const val KEY_ORDER = "learning.new_item_order"
        const val KEY_IGNORE_PUNCTUATION = "learning.ignore_punctuation"
        const val KEY_HINT_PENALTY = "learning.hint_penalty"
        const val KEY_HARD_MISTAKES = "learning.writing.hard_mistakes"
        const val KEY_SWIPE_KNOWN = "learning.flashcards.known_points"
        const val KEY_SWIPE_UNKNOWN = "learning.flashcards.unknown_points"
        const val KEY_SWIPE_HINT = "learning.flashcards.hint_penalty"
        const val KEY_PICK_OPTIONS = "learning.pick.option_count"
        /**
         * The speech keys sit under a separate speech. prefix, outside the learning.* namespace.
         */
        const val KEY_SPEECH_AUTO = "speech.auto"
        const val KEY_TILE_DISTRACTORS = "learning.tiles.distractor_count"
        /**
         * This key holds the tile weight, and its presence also decides whether load applies the
         * BUILD_SENTENCE weight and direction migrations.
         */
        const val KEY_TILE_WEIGHT = "learning.tiles.weight"
        const val KEY_TILE_HINT = "learning.tiles.hint_penalty"
        const val KEY_DICTATION_DIACRITICS = "learning.dictation.ignore_diacritics"
        const val KEY_DICTATION_TRANSLATION = "learning.dictation.show_translation"
        /**
         * This is not a key. It is the value that load compares a stored BUILD_SENTENCE weight
         * against during migration.
         */
        const val LEGACY_BUILD_WEIGHT = 0.8
        const val KEY_SPEECH_RATE = "speech.rate"
        const val KEY_SPEECH_ENGINE = "speech.engine"
        const val KEY_SPEECH_VOICE = "speech.neural_voice"

        /** The store key for [mode]'s «включён» flag. */
        fun modeEnabledKey(mode: TrainingMode): String =
            "learning.mode.${mode.name.lowercase()}.enabled"

        /** The store key for [mode]'s planning weight. */
        fun modeWeightKey(mode: TrainingMode): String =
            "learning.mode.${mode.name.lowercase()}.weight"

        /** The store key for [mode]'s preferred card direction. */
        fun modeDirectionKey(mode: TrainingMode): String =
            "learning.mode.${mode.name.lowercase()}.direction"

        /** The store key for [mode]'s session length. */
        fun modeSessionKey(mode: TrainingMode): String =
            "learning.mode.${mode.name.lowercase()}.session_length"

        /** The store key for the point award of [grade]. */
        fun gradePointsKey(grade: Grade): String =
            "learning.points.${grade.name.lowercase()}"

        /** The store key for [mode]'s "show speak buttons" flag. */
        fun modeSpeakButtonsKey(mode: TrainingMode): String =
            "learning.mode.${mode.name.lowercase()}.speak_buttons"

        /** The store key for [mode]'s input mode. */
        fun modeInputKey(mode: TrainingMode): String =
            "learning.mode.${mode.name.lowercase()}.input"

        /**
         * The keys [save] writes, each mapped to the value it holds for a default [LearningSettings].
         */
        fun defaultValues(): Map<String, String> {
            // LinkedHashMap keeps insertion order, so the returned map lists keys in the order
            // save writes them. Grade and per-mode keys follow their enum entry order.
            val values = LinkedHashMap<String, String>()
            // A throwaway store instance wraps the map. Its save also reads
            // SyncedSettings.revision to fill its own cache, which is then discarded.
            LearningSettingsStore(
                object : AppSettingsStore {
                    // save never calls getString. It is here only to satisfy the interface.
                    override fun getString(key: String): String? = values[key]
                    // A repeated key would overwrite the earlier value, but save writes each key
                    // once per call.
                    override fun putString(key: String, value: String) {
                        values[key] = value
                    }
                },
            ).save(LearningSettings())
            // The values are the strings save produced from LearningSettings(), for example
            // booleans as "true" or "false" and enums by constant name.
            return values
        }
    }
}
