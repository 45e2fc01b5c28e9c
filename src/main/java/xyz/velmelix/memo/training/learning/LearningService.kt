/*
 * Holds shared window constants plus a due check in which a review card without a due date never
 * counts as due.
 */
/*
 * Holds the learning workflow for the active set: choosing and editing sets, planning and starting
 * sessions, recording answers with undo, tracking a return after a break, and giving pace advice.
 * Item progress flows through one cached map: progress() loads it from the repository once, save()
 * writes to the repository and patches that same map, and reload() drops it so the next read goes
 * back to storage. Session planning first evaluates the return phase, refills the working set only
 * when that phase allows new items, and then hands the merged progress to the planner. Return and
 * pace state live in their own stores keyed by the active set id, so calls that change the active
 * set also change which records are read.
 */
package xyz.velmelix.memo.training.learning

import kotlin.random.Random
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.pacing.InMemoryPaceStore
import xyz.velmelix.memo.training.learning.pacing.PaceAdvice
import xyz.velmelix.memo.training.learning.pacing.PaceAdvisor
import xyz.velmelix.memo.training.learning.pacing.PaceDay
import xyz.velmelix.memo.training.learning.pacing.PaceInput
import xyz.velmelix.memo.training.learning.pacing.PaceReason
import xyz.velmelix.memo.training.learning.pacing.PaceStore
import xyz.velmelix.memo.training.learning.pacing.higher
import xyz.velmelix.memo.training.learning.pacing.lower
import xyz.velmelix.memo.training.learning.pacing.withDay
import xyz.velmelix.memo.training.learning.returning.CatchUp
import xyz.velmelix.memo.training.learning.returning.InMemoryReturnStore
import xyz.velmelix.memo.training.learning.returning.ReturnEvaluation
import xyz.velmelix.memo.training.learning.returning.ReturnPhase
import xyz.velmelix.memo.training.learning.returning.ReturnRecord
import xyz.velmelix.memo.training.learning.returning.ReturnRules
import xyz.velmelix.memo.training.learning.returning.ReturnStatus
import xyz.velmelix.memo.training.learning.returning.ReturnStore


private const val RECENT_LOG_DAYS = 30L
private const val RECENT_ANSWERS = 100

/** A review card whose due date has been reached. */
private fun ItemProgress.isDueReview(now: Long) =
  state == LearningState.REVIEW && (dueAtMillis ?: Long.MAX_VALUE) <= now

/**
 * Toepassingslaag van het leren: sets, sessies, antwoorden, terugkomst en tempo-advies.
 * De voortgang wordt gecachet tot [reload].
 */
class LearningService(
    private val repository: LearningRepository,
    private val settingsProvider: LearningSettingsProvider,
    private val clock: () -> Long,
    /** Waar de actieve set bewaard wordt. Standaard in-memory. */
    private val activeSetStore: ActiveSetStore = InMemoryActiveSetStore(),
    private val engine: LearningEngine = LearningEngine(),
    private val planner: SessionPlanner = SessionPlanner(engine),
    private val workingSet: WorkingSetManager = WorkingSetManager(),
    /** Willekeur voor het aanvullen van de werkset; null = gezaaid met de dag. */
    private val random: Random? = null,
    /** Terugkomst-records per set. Standaard in-memory. */
    private val returnStore: ReturnStore = InMemoryReturnStore(),
    /** Tempo-advies: dagverloop, afwijzing en gesimuleerd advies. Standaard in-memory. */
    private val paceStore: PaceStore = InMemoryPaceStore(),
) {
    /**
     * Null means not loaded yet; once set it is the same mutable map that save() patches in place.
     */
    private var cache: MutableMap<String, ItemProgress>? = null

    /** Actieve sessie-instellingen, telkens vers van de provider. */
    val settings: LearningSettings
        get() = settingsProvider.settingsFor(null)

    /** Voortgang per item-id. Lazy geladen en gecachet; [reload] wist de cache. */
    fun progress(): Map<String, ItemProgress> = cache ?: repository.loadItemProgress().toMutableMap().also {
        // The map is cached before it is returned, so later calls, and save(), see the same
        // instance.
        cache = it
    }

    /** Dwing opnieuw laden vanuit opslag af bij de volgende [progress]. */
    fun reload() {
        cache = null
    }

    /** Alle leersets uit de repository. */
    fun sets(): List<LearningSet> = repository.loadSets()

    /** Id van de actieve set; "default" als niets actief is of de bewaarde set niet meer bestaat. */
    val activeSetId: String
        get() {
            // The stored id is checked against the repository on every read, so a deleted set
            // silently falls back to "default".
            val active = activeSetStore.activeSetId
            return if (active != null && sets().any { it.id == active }) active else LearningSet.DEFAULT_SET_ID
        }

    /** Zet de actieve set ("default" wist de keuze) en legt het tijdstip vast. */
    fun setActiveSet(setId: String) {
        // Selecting "default" clears the stored id, but the timestamp is still recorded under the
        // key "default".
        activeSetStore.activeSetId = if (setId == LearningSet.DEFAULT_SET_ID) null else setId
        // The map is replaced with a new copy that adds or overwrites this set's entry rather than
        // mutating the stored map.
        activeSetStore.activatedAt = activeSetStore.activatedAt + (setId to clock())
    }

    /** setId → wanneer voor het laatst actief gemaakt (ms). */
    fun setActivity(): Map<String, Long> = activeSetStore.activatedAt

    /** Nieuwe set toevoegen; bestaat de naam al (hoofdletterongevoelig), dan komt de bestaande terug. */
    fun createSet(name: String): LearningSet {
        // Trimming comes first, so a name of only spaces fails the require with
        // IllegalArgumentException.
        val clean = name.trim().also { require(it.isNotEmpty()) { "Set name must not be empty" } }
        // Names are matched case-insensitively, so "Verbs" returns an existing "verbs" set
        // unchanged and nothing is saved.
        sets().firstOrNull { it.name.equals(clean, ignoreCase = true) }?.let { return it }
        val now = clock()
        // The id combines the creation time in base 36 with a random suffix below 36^4, which is
        // at most four base-36 digits.
        val set = LearningSet(
            "set_${now.toString(36)}_${Random.nextInt(0, 36 * 36 * 36 * 36).toString(36)}",
            clean,
            now,
        )
        repository.saveSet(set)
        return set
    }

    /**
     * Hernoemt de set [setId]. Het resultaat zegt of het lukte: lege naam, naam al in
     * gebruik of onbekende set.
     */
    fun renameSet(setId: String, name: String): RenameSetResult {
        // The checks run in order: an empty name wins over an unknown set, and an unknown set wins
        // over a duplicate.
        val clean = name.trim()
        if (clean.isEmpty()) return RenameSetResult.EMPTY
        val all = sets()
        val set = all.firstOrNull { it.id == setId } ?: return RenameSetResult.NOT_FOUND
        // The set itself is excluded, so renaming a set to a different casing of its own name
        // succeeds.
        if (all.any { it.id != setId && it.name.equals(clean, ignoreCase = true) }) {
            return RenameSetResult.DUPLICATE
        }
        repository.saveSet(set.copy(name = clean))
        return RenameSetResult.OK
    }

    /** Zet (of wis met null) de taal-hint van een set; een lege tekst na trimmen wist hem ook. */
    fun setLanguage(setId: String, language: String?) {
        // An unknown set id is ignored without error.
        val set = sets().firstOrNull { it.id == setId } ?: return
        // Both null and a whitespace-only string end up as null, clearing the hint.
        val clean = language?.trim()?.takeIf { it.isNotEmpty() }
        repository.saveSet(set.copy(language = clean))
    }

    /** Verwijdert een set. Was die actief, dan wordt [nextActiveSetId] (of "default") actief. */
    fun deleteSet(setId: String, nextActiveSetId: String?) {
        // This is read before deleting, because afterwards activeSetId no longer finds the set and
        // would report "default".
        val wasActive = activeSetId == setId
        repository.deleteSet(setId)
        // The deleted set's activity timestamp is removed so setActivity() stops listing it.
        activeSetStore.activatedAt = activeSetStore.activatedAt - setId
        // Dropping the cache makes the next progress() read the repository again instead of the
        // cached map.
        reload()
        // The replacement is activated only when the deleted set was the active one; otherwise the
        // choice is kept.
        if (wasActive) setActiveSet(nextActiveSetId ?: LearningSet.DEFAULT_SET_ID)
    }

    /** Reset de voortgang voor de gegeven items. */
    fun resetProgress(items: List<LearningItem>) {
        // Only the ids are passed on, and the cache is cleared because the repository changed
        // outside save().
        repository.resetProgress(items.map { it.id })
        reload()
    }

    /** Alleen de items van de actieve set. */
    fun activeItems(items: List<LearningItem>): List<LearningItem> {
        val active = activeSetId
        // Items are matched on setId, so when no set is active only items whose setId is "default"
        // are kept.
        return items.filter { it.setId == active }
    }

    /**
     * De sessie die nu zou starten, zonder iets op te slaan: zelfde aanvulling en planning
     * als [startSession].
     */
    fun previewSession(
        items: List<LearningItem>,
        availableModes: Set<TrainingMode>,
        training: TrainingMode = TrainingMode.WRITE_TRANSLATION,
    ): List<PlannedCard> {
        // One clock reading is used for the whole preview, so the phase, refill and plan all agree
        // on the time.
        val now = clock()
        val active = activeItems(items)
        // persist = false keeps the preview from writing a changed return record.
        val phase = evaluateReturn(active, now, persist = false).phase
        // The refill result overrides matching ids in the merged map, but nothing is saved, so
        // progress() stays unchanged.
        val refilled = if (phase.pausesNewItems) progress() else progress() + refill(active, now)
        return planner.plan(
            active.map { it.id },
            refilled,
            now,
            settings,
            availableModes,
            reviewsDoneToday(active, now),
            training,
            phase == ReturnPhase.WARM_UP,
        )
    }

    /**
     * Bouwt een nieuwe sessie en slaat nieuw ingevoerde items op. [extraReviews] geldt alleen
     * tijdens het inhalen.
     */
    fun startSession(
        items: List<LearningItem>,
        availableModes: Set<TrainingMode>,
        training: TrainingMode = TrainingMode.WRITE_TRANSLATION,
        extraReviews: Boolean = false,
    ): List<PlannedCard> {
        val now = clock()
        val active = activeItems(items)
        // Unlike the preview, this evaluation saves a changed return record.
        val phase = evaluateReturn(active, now, persist = true).phase

        // During a return phase that pauses new items, no items are introduced.
        if (!phase.pausesNewItems) {
            val refilled = refill(active, now)
            // Saving before planning puts the newly introduced items into progress(), which the
            // planner reads below.
            if (refilled.isNotEmpty()) save(refilled.values)
        }
        // The final argument is true only when extra reviews were asked for and the phase is
        // CATCHING_UP; in any other phase the request is ignored.
        return planner.plan(
            active.map { it.id },
            progress(),
            now,
            settings,
            availableModes,
            reviewsDoneToday(active, now),
            training,
            phase == ReturnPhase.WARM_UP,
            extraReviews && phase == ReturnPhase.CATCHING_UP,
        )
    }

    /** Vult de werkset aan; zonder geïnjecteerde willekeur wordt met de dag gezaaid. */
    private fun refill(setItems: List<LearningItem>, now: Long): Map<String, ItemProgress> =
        workingSet.refill(setItems, progress(), now, settings, random ?: Random(epochDay(now)), setItems)

    /** Verwerkt één sessieantwoord, slaat voortgang en logrij op en geeft de uitkomst terug. */
    fun answer(
        itemId: String,
        mode: TrainingMode,
        grade: Grade,
        durationMillis: Long? = null,
        hintsUsed: Int = 0,
        input: AnswerInput = AnswerInput.KEYBOARD,
        answerRight: Boolean = grade.isCorrect,
        recallAvailable: Boolean = true,
    ): AnswerOutcome {
        // An item without stored progress is treated as a fresh ItemProgress for that id.
        val current = progress()[itemId] ?: ItemProgress(itemId)
        val result = engine.recordAnswer(
            current,
            mode,
            grade,
            clock(),
            settings,
            durationMillis,
            hintsUsed,
            input,
            answerRight,
            recallAvailable,
        )
        // Progress is saved before the log row is appended, and the same outcome object is
        // returned to the caller.
        save(listOf(result.progress))
        repository.appendReviewLog(result.log)
        return result
    }

    /** Slaat een oefenantwoord op en geeft de vorige staat terug voor de undo. */
    fun practice(
        itemId: String,
        remembered: Boolean,
        flipped: Boolean,
        durationMillis: Long? = null,
    ): PracticeOutcome {
        // The state before the answer is kept so undoPractice can write it back unchanged.
        val previous = progress()[itemId] ?: ItemProgress(itemId)
        val result = engine.recordPractice(previous, remembered, flipped, clock(), settings, durationMillis)
        save(listOf(result.progress))
        repository.appendReviewLog(result.log)
        // The returned log entry is the one undoPractice later asks the repository to delete.
        return PracticeOutcome(previous, result.log)
    }

    /** Zet de voortgang van vóór [outcome] terug en verwijdert de bijbehorende logrij. */
    fun undoPractice(outcome: PracticeOutcome) {
        // Writing back the earlier progress and deleting its log row together undo exactly one
        // practice answer.
        save(listOf(outcome.previous))
        repository.deleteReviewLog(outcome.log)
    }

    /** Markeert kaart [itemId] als gekend. Geeft de oude staat terug voor de undo. */
    fun markKnown(itemId: String): ItemProgress {
        val previous = progress()[itemId] ?: ItemProgress(itemId)
        // The returned value is the state before marking, not the new one.
        save(listOf(engine.markKnown(previous, clock(), settings)))
        return previous
    }

    /** Parkeer kaart [itemId]. Geeft de oude staat terug voor de undo. */
    fun suspend(itemId: String): ItemProgress {
        val previous = progress()[itemId] ?: ItemProgress(itemId)
        save(listOf(engine.suspend(previous)))
        return previous
    }

    /** Draai het parkeren terug: het item wordt weer nieuw. Geeft de oude staat terug voor de undo. */
    fun unsuspend(itemId: String): ItemProgress {
        val previous = progress()[itemId] ?: ItemProgress(itemId)
        // Unsuspending resets the item to NEW and clears introducedAtMillis, so the working set
        // can introduce it again.
        save(listOf(previous.copy(state = LearningState.NEW, introducedAtMillis = null)))
        return previous
    }

    /** De reviewlog van één item. */
    fun reviewLog(itemId: String): List<ReviewLogEntry> = repository.reviewLogForItem(itemId)

    /** Zet een eerdere voortgang terug (undo). */
    fun restore(previous: ItemProgress) {
        save(listOf(previous))
    }

    /** Samenvatting voor de voortgangsmeters, afgeleid uit de voortgang en de tijd. */
    fun summary(items: List<LearningItem>): SetSummary =
        workingSet.summary(items.map { it.id }, progress(), clock())

    /** Terugkomst-status van de actieve set: fase, achterstand, warm-up en inhaalprognose. */
    fun returnStatus(items: List<LearningItem>): ReturnStatus {
        val now = clock()
        val active = activeItems(items)
        val evaluation = evaluateReturn(active, now, persist = true)
        val today = epochDay(now)
        // The caught-up notice is worked out before the early return, so it is also reported
        // outside a return.
        val caughtUp = ReturnRules.showsCaughtUpNotice(evaluation.record, today, returnStore.noticeSeen(activeSetId))

        // Buiten een terugkomst valt er niets in te halen.
        if (!evaluation.phase.pausesNewItems) {
            // Outside a return, every count, time and the progress value are zero and both flags
            // are false.
            return ReturnStatus(evaluation.phase, 0, 0, 0, 0, 0, false, false, 0.0f, caughtUp)
        }
        // Due reviews are ordered by risk, but only their count is used here.
        val due = dueByRisk(active, now)
        val cap = settings.maxReviewsPerDay
        val doneToday = reviewsDoneToday(active, now)
        // The forecast uses the backlog, the future due counts per day, the daily cap, the exit
        // threshold for that cap and today's reviews done.
        val days = CatchUp.forecastDays(due.size, dueByDay(active, now), cap, ReturnRules.exitThreshold(cap), doneToday)
        val answerMillis = CatchUp.answerMillis(recentReviewDurations(active, now))
        // The warm-up covers at most ten cards: with 25 due reviews it is 10, with 4 it is 4.
        val warmUpCards = minOf(ReturnRules.WARMUP_CARDS, due.size)

        // Within ReturnStatus: the daily minutes use at most the cap's worth of cards, the cap
        // flag is set once today's reviews reach the cap, and the long-catch-up flag is set for
        // more than seven forecast days.
        return ReturnStatus(
            evaluation.phase,
            due.size,
            warmUpCards,
            CatchUp.minutes(warmUpCards, answerMillis, 1),
            days,
            CatchUp.minutes(minOf(due.size, cap), answerMillis, 5),
            doneToday >= cap,
            days > ReturnRules.SPREAD_OFFER_DAYS,
            CatchUp.progress(evaluation.record?.startBacklog ?: due.size, due.size),
            caughtUp,
        )
    }

    /** Tijdstip van het laatste antwoord over alle items, of null. */
    fun lastAnswerMillis(): Long? = progress().values.mapNotNull { it.lastReviewedAtMillis }.maxOrNull()

    /** Beëindigt een lopende terugkomst. Geeft het vorige record terug voor [restoreReturn]. */
    fun endReturn(): ReturnRecord? {
        val setId = activeSetId
        val previous = returnStore.load(setId)
        // Only a running record is dismissed; any record that was found, or null, is still
        // returned for restoreReturn.
        if (previous != null && previous.isRunning) {
            returnStore.save(setId, ReturnRules.dismiss(previous, epochDay(clock())))
        }
        return previous
    }

    /** Zet het terugkomst-record van de actieve set terug (undo van [endReturn]). */
    fun restoreReturn(previous: ReturnRecord?) {
        // Passing null writes null to the store for the active set.
        returnStore.save(activeSetId, previous)
    }

    /** Markeert de ingehaald-melding als gezien voor de huidige terugkomst. */
    fun markCaughtUpSeen() {
        val setId = activeSetId
        // The notice is tied to the start day of the current record; without a record nothing is
        // marked.
        returnStore.load(setId)?.let { returnStore.markNoticeSeen(setId, it.startDay) }
    }

    /**
     * Spreidt de achterstand boven de dagcap over de komende dagen. Geeft de oude staat van de
     * verschoven items terug; leeg als er niets te spreiden is.
     */
    fun spreadBacklog(items: List<LearningItem>): List<ItemProgress> {
        val now = clock()
        val active = activeItems(items)
        val today = epochDay(now)
        // The map keys are the old progress values and the values are day offsets from today.
        val shifted = CatchUp.spread(dueByRisk(active, now), settings.maxReviewsPerDay)
        if (shifted.isEmpty()) return emptyList()
        // With today = 100 and offset 2, the new due time is the start of day 102, that is 102 *
        // 86,400,000 ms.
        val moved = shifted.map { (p, day) ->
            p.copy(dueAtMillis = (today + day) * DAY_MILLIS)
        }
        save(moved)
        // The old states are returned, so restoreAll can undo the spread.
        return shifted.keys.toList()
    }

    /** Zet eerdere voortgang terug, bijvoorbeeld na [spreadBacklog]. */
    fun restoreAll(previous: List<ItemProgress>) {
        // An empty list is skipped, so an undo with nothing shifted causes no repository write.
        if (previous.isNotEmpty()) save(previous)
    }

    /** True zolang een terugkomst gesimuleerd wordt. */
    fun isReturnSimulated(): Boolean = returnStore.simulatedSinceMillis != null

    /** Zet de terugkomst-simulatie aan of uit en wist het record van de actieve set. */
    fun setReturnSimulation(on: Boolean) {
        // The start time of the simulation is stored, and evaluateReturn counts only answers after
        // it.
        returnStore.simulatedSinceMillis = if (on) clock() else null
        // Clearing the record makes the next evaluation start a fresh return instead of continuing
        // the old one.
        returnStore.save(activeSetId, null)
    }

    /** Maakt alle reviews van de actieve set per vandaag verschuldigd. Geeft het aantal gewijzigde items. */
    fun makeReviewsDue(items: List<LearningItem>): Int {
        val now = clock()
        // The due time is the start of today, so every selected review counts as due at once.
        val dueMillis = epochDay(now) * DAY_MILLIS
        val progressById = progress()
        val selected = activeItems(items).mapNotNull { progressById[it.id] }.filter {
            // Only REVIEW items due after the start of today change; a missing due time counts as
            // Long.MAX_VALUE and is also selected.
            it.state == LearningState.REVIEW && (it.dueAtMillis ?: Long.MAX_VALUE) > dueMillis
        }.map { it.copy(dueAtMillis = dueMillis) }
        if (selected.isNotEmpty()) save(selected)
        return selected.size
    }

    /** Evalueert de terugkomst van de actieve set; met [persist] wordt een gewijzigd record opgeslagen. */
    private fun evaluateReturn(setItems: List<LearningItem>, nowMillis: Long, persist: Boolean): ReturnEvaluation {
        val setId = activeSetId
        val record = returnStore.load(setId)
        val progress = progress()
        val simulatedSince = returnStore.simulatedSinceMillis
        // Items with no progress or no answer add nothing, so with no answers lastActiveDay may
        // stay null.
        val answers = setItems.mapNotNull { progress[it.id]?.lastReviewedAtMillis }
        // In simulatie tellen alleen antwoorden na de start; zonder zulke antwoorden geldt de
        // laatste activiteit als ruim vóór de start.
        val lastActiveDay = if (simulatedSince == null) {
            answers.maxOrNull()?.let { epochDay(it) }
        } else {
            // With the simulation started on day 50 and no answers after it, lastActiveDay becomes
            // 46.
            answers.filter { it > simulatedSince }.maxOrNull()?.let { epochDay(it) }
                ?: (epochDay(simulatedSince) - ReturnRules.MISSED_DAYS - 1)
        }
        // The backlog counts set items whose stored progress isDueReview reports as due now.
        val backlog = setItems.count { item -> progress[item.id]?.let { it.isDueReview(nowMillis) } == true }
        val evaluation = ReturnRules.evaluate(
            record,
            lastActiveDay,
            epochDay(nowMillis),
            backlog,
            settings.maxReviewsPerDay,
            simulatedSince != null,
        )
        // The record is written only when persisting and the rules report a change.
        if (persist && evaluation.changed) returnStore.save(setId, evaluation.record)
        return evaluation
    }

    /** Open reviews in de actieve set, laagste retrievability eerst, dan vroegst verschuldigd. */
    private fun dueByRisk(setItems: List<LearningItem>, nowMillis: Long): List<ItemProgress> {
        val progress = progress()
        // Items without progress are skipped.
        return setItems.mapNotNull { progress[it.id] }
            .filter { it.isDueReview(nowMillis) }
            .sortedWith(compareBy({ engine.retrievability(it, nowMillis) }, { it.dueAtMillis }))
    }

    /** Toekomstige reviews per aantal dagen vanaf vandaag. */
    private fun dueByDay(setItems: List<LearningItem>, nowMillis: Long): Map<Int, Int> {
        val progress = progress()
        val today = epochDay(nowMillis)
        // With today = 100, a review due later on day 100 counts under key 1, and one due on day
        // 103 under key 3.
        return setItems.mapNotNull { progress[it.id] }
            .filter { it.state == LearningState.REVIEW && (it.dueAtMillis ?: 0L) > nowMillis }
            // Wat later vandaag verschuldigd is, telt als dag 1.
            .groupingBy { (epochDay(it.dueAtMillis!!) - today).toInt().coerceAtLeast(1) }
            .eachCount()
    }

    /** Antwoordduren van de laatste 100 reviews uit de afgelopen 30 dagen, zonder flashcards. */
    private fun recentReviewDurations(setItems: List<LearningItem>, nowMillis: Long): List<Long> {
        val ids = setItems.mapTo(HashSet()) { it.id }
        // The cutoff is 30 days of milliseconds before now; only the last 100 matching log rows
        // are used, and rows without a duration are dropped.
        return repository.reviewLogSince(nowMillis - RECENT_LOG_DAYS * DAY_MILLIS)
            .filter { it.itemId in ids && it.stateBefore == LearningState.REVIEW && it.mode != TrainingMode.FLASHCARDS }
            .sortedBy { it.timestampMillis }
            .takeLast(RECENT_ANSWERS)
            .mapNotNull { it.durationMillis }
    }

    /**
     * Tempo-advies voor de actieve set, of null. Op dagen met antwoorden wordt ook het
     * dagverloop vastgelegd.
     */
    fun paceAdvice(items: List<LearningItem>): PaceAdvice? {
        val now = clock()
        val today = epochDay(now)
        val active = activeItems(items)
        val setId = activeSetId
        val pace = settings.pace

        // On the first call seen is null, so the pace is recorded without marking a pace change.
        val seen = paceStore.lastPace
        if (seen != pace) {
            // A change of pace records today as the change day, which later feeds the quiet
            // period.
            if (seen != null) paceStore.paceChangedDay = today
            paceStore.lastPace = pace
        }

        val ids = active.mapTo(HashSet()) { it.id }
        // The log covers 14 days including today: with today = 100 it starts at day 87.
        val log = repository.reviewLogSince((today - 14 + 1) * DAY_MILLIS)
            .filter { it.itemId in ids }

        // The review window covers seven days including today, from day 94 when today is 100.
        val windowStart = (today - PaceAdvisor.WINDOW_DAYS + 1) * DAY_MILLIS
        val reviews = log.filter {
            it.timestampMillis >= windowStart &&
                it.stateBefore == LearningState.REVIEW && it.mode != TrainingMode.FLASHCARDS
        }

        // Only the phase is needed, so the return record is not written here.
        val returning = evaluateReturn(active, now, persist = false).phase.pausesNewItems

        // Het dagverloop wordt alleen vastgelegd op dagen met antwoorden.
        var days = paceStore.days(setId)
        // A day is recorded only when the active set has at least one log row today.
        if (log.any { epochDay(it.timestampMillis) == today }) {
            val progress = progress()
            // The day is marked full when today's introductions reach newItemsPerDay or no NEW
            // item is left; items without progress count as NEW.
            val introducedToday = active.count { item ->
                progress[item.id]?.introducedAtMillis?.let { epochDay(it) == today } == true
            }
            val newLeft = active.any { (progress[it.id]?.state ?: LearningState.NEW) == LearningState.NEW }
            // Inside PaceDay the last flag is set only when today's reviews go strictly above
            // maxReviewsPerDay.
            val day = PaceDay(
                today,
                active.count { item -> progress[item.id]?.let { it.isDueReview(now) } == true },
                introducedToday >= settings.newItemsPerDay || !newLeft,
                returning,
                reviewsDoneToday(active, now) > settings.maxReviewsPerDay,
            )
            // withDay makes the new list of days, which is saved for the active set.
            days = days.withDay(day)
            paceStore.saveDays(setId, days)
        }

        val quietUntil = PaceAdvisor.quietUntil(paceStore.dismissedDay, paceStore.paceChangedDay)
        val simulated = paceStore.simulated
        // A simulated reason skips the advisor and still respects the quiet period.
        if (simulated != null) {
            if (quietUntil != null && today < quietUntil) return null
            // GOING_EASY suggests a higher pace and any other reason a lower one; with no pace in
            // that direction there is no advice.
            val suggested = (if (simulated == PaceReason.GOING_EASY) pace.higher() else pace.lower())
                ?: return null
            return PaceAdvice(suggested, simulated)
        }

        // The advisor gets the distinct active days from the 14-day log together with the 7-day
        // review counts.
        return PaceAdvisor.advise(
            PaceInput(
                pace,
                today,
                days,
                log.map { epochDay(it.timestampMillis) }.distinct().size,
                reviews.size,
                reviews.count { it.grade.isCorrect },
                returning,
                quietUntil,
            )
        )
    }

    /** Het gesimuleerde advies, of null. */
    fun getSimulatedPaceAdvice(): PaceReason? = paceStore.simulated

    /** Forceert (of wist met null) een gesimuleerd advies en reset afwijzing en tempowissel. */
    fun simulatePaceAdvice(reason: PaceReason?) {
        // Clearing the dismissal and change day lets the simulated advice show at once.
        paceStore.simulated = reason
        paceStore.dismissedDay = null
        paceStore.paceChangedDay = null
        // Storing the current pace keeps the next paceAdvice call from treating it as a pace
        // change.
        paceStore.lastPace = settings.pace
    }

    /** Wijst het advies vandaag af. */
    fun dismissPaceAdvice() {
        // Only the day is stored, and PaceAdvisor.quietUntil works out how long the advice stays
        // hidden.
        paceStore.dismissedDay = epochDay(clock())
    }

    /** Reviews van vandaag binnen de set, zonder flashcards. */
    private fun reviewsDoneToday(items: List<LearningItem>, nowMillis: Long): Int {
        val ids = items.mapTo(HashSet()) { it.id }
        // The day starts at epochDay times 86,400,000 ms, and the count includes every log row
        // since then.
        val startOfDay = epochDay(nowMillis) * DAY_MILLIS
        return repository.reviewLogSince(startOfDay).count {
            it.itemId in ids && it.stateBefore == LearningState.REVIEW && it.mode != TrainingMode.FLASHCARDS
        }
    }

    private fun save(updated: Collection<ItemProgress>) {
        // The repository is written first, and then the cache is brought in line.
        repository.saveItemProgress(updated)
        // If the cache was empty it is loaded after the write, so it already holds the update, and
        // writing the entries again changes nothing.
        val cache = this.cache ?: repository.loadItemProgress().toMutableMap().also { this.cache = it }
        updated.forEach { cache[it.itemId] = it }
    }
}
