/*
 * Turns answers and user actions into new ItemProgress values. recordAnswer advances the FSRS
 * memory, adjusts the score and counts credited success days, then picks the state transition
 * (lapse, graduation or none), and that transition sets the due date. recordPractice moves only
 * the score, while markKnown, suspend and unsuspend jump straight to a state. Every due date comes
 * from nextDue. Day counting uses UTC epoch days from epochDay everywhere except retrievability.
 */
package xyz.velmelix.memo.training.learning

import kotlin.math.absoluteValue
import kotlin.math.roundToLong

/**
 * Pure adaptive-learning state machine: an answer updates the item's FSRS memory state, computes
 * the score delta (mode weight, hint penalty, recognition cap, floor at 0 for right answers) and
 * schedules the next due date. No clocks, no Android — `nowMillis` is always passed in, so the
 * whole engine is deterministic and unit-testable.
 */
class LearningEngine(
  private val fsrs: FsrsScheduler = FsrsScheduler(),
) {

  /**
   * Applies an answer verdict to the item's progress and returns the updated progress plus the log
   * entry (points are computed here from [settings], not passed in). [recallAvailable] tells the
   * engine whether a recall mode exists for this item — when it does, recognition gains are capped
   * at [LearningSettings.recognitionScoreCap] and only recall answers count as recall success.
   */
  fun recordAnswer(
    progress: ItemProgress,
    mode: TrainingMode,
    grade: Grade,
    nowMillis: Long,
    settings: LearningSettings,
    durationMillis: Long? = null,
    hintsUsed: Int = 0,
    input: AnswerInput = AnswerInput.KEYBOARD,
    answerRight: Boolean = grade.isCorrect,
    recallAvailable: Boolean = true,
  ): AnswerOutcome {
    val stateBefore = progress.state
    // Counts UTC day boundaries crossed, not 24-hour spans: a review at 23:00 answered again at
    // 01:00 the next day gives 1. It is null on the first answer, and FSRS then gets 0.
    val elapsedDays = progress.lastReviewedAtMillis?.let { epochDay(nowMillis) - epochDay(it) }
    // A recognition success goes through fsrs.recognized; everything else advances the memory
    // state by grade, or starts a fresh one when there is none yet.
    val memory =
      if (!mode.isRecall && grade.isCorrect) fsrs.recognized(progress.memory)
      else progress.memory?.let { fsrs.next(it, grade, elapsedDays ?: 0) } ?: fsrs.initial(grade)
    // Hints subtract per use after the weighting: 10 points at weight 1.5 with 2 hints at penalty
    // 2 gives 15 - 4 = 11.
    var scoreDelta = settings.pointsFor(grade) * settings.weightOf(mode, input) - hintsUsed * settings.hintPenaltyFor(mode)
    if (answerRight) scoreDelta = scoreDelta.coerceAtLeast(0.0) // a right answer never lowers the score
    // Only positive recognition gains are capped, and only up to the headroom left: with cap 50,
    // score 45 and delta 8 the gain becomes 5, and at or above the cap it becomes 0. Losses pass
    // through uncapped.
    val capsRecognition = !mode.isRecall && recallAvailable && scoreDelta > 0
    if (capsRecognition) scoreDelta = scoreDelta.coerceAtMost((settings.recognitionScoreCap - progress.score).coerceAtLeast(0.0))
    // Without a recall mode for the item, any success counts as recall success.
    val recallSuccess = mode.isRecall || !recallAvailable
    val progressDay = epochDay(nowMillis)
    // A second right answer on the same UTC day finds lastSuccessDay already equal to today and
    // credits nothing.
    val newSuccessDay = grade.isCorrect && progress.lastSuccessDay != progressDay
    val beginner = stateBefore == LearningState.NEW
    // The first answer promotes NEW to LEARNING, so promotedState is never NEW.
    val promotedState = if (beginner) LearningState.LEARNING else stateBefore
    // At most one credited success day per day: a same-day burst doesn't stack learning days
    val successDays =
      if (!newSuccessDay) progress.successDays
      else progress.successDays + 1
    // A wrong answer keeps the previous success day instead of clearing it.
    val lastSuccessDay =
      if (grade.isCorrect) progressDay else progress.lastSuccessDay
    // Only the stored score is clamped to scoreRange; the log below keeps scoreDelta as it was
    // before clamping.
    var updated = progress.copy(
      state = promotedState,
      score = (progress.score + scoreDelta).coerceIn(settings.scoreRange),
      memory = memory,
      lastReviewedAtMillis = nowMillis,
      // The first answer sets the start; later reviews don't move the "in since" date
      introducedAtMillis = progress.introducedAtMillis ?: nowMillis,
      reviewCount = progress.reviewCount + 1,
      successDays = successDays,
      lastSuccessDay = lastSuccessDay,
      lastAnswerWasRecallSuccess = grade.isCorrect && recallSuccess,
    )
    var graduated = false
    var relapsed = false
    when (updated.state) {
      // The memory was already advanced by fsrs.next above, so a non-AGAIN review is rescheduled
      // from its new stability. AGAIN drops the due date, because relearning items carry none.
      LearningState.REVIEW -> if (grade == Grade.AGAIN) {
        // Lapse: back into relearning with fresh success-day counters
        relapsed = true
        updated = updated.copy(
          state = LearningState.RELEARNING,
          dueAtMillis = null,
          lapses = progress.lapses + 1,
          successDays = 0,
          lastSuccessDay = null,
        )
      } else {
        updated = updated.copy(dueAtMillis = nextDue(updated, nowMillis, settings))
      }

      // isMastered sees this answer's score, success days and recall flag, so the answer that
      // meets the last condition graduates the item at once.
      LearningState.LEARNING, LearningState.RELEARNING -> {
        // Mastery reached: the item graduates into review
        if (isMastered(updated, settings)) {
          graduated = true
          updated = updated.copy(state = LearningState.REVIEW, dueAtMillis = nextDue(updated, nowMillis, settings))
        } else {
          updated = updated.copy(dueAtMillis = null) // not mastered yet: no due date while still learning
        }
      }

      // No state change and no due date scheduling for these cards
      LearningState.NEW, LearningState.SUSPENDED -> {}
    }
    // The log records the state before the answer and the raw elapsed days, which are null for a
    // first answer.
    val log = ReviewLogEntry(
      itemId = progress.itemId,
      timestampMillis = nowMillis,
      mode = mode,
      grade = grade,
      stateBefore = stateBefore,
      elapsedDays = elapsedDays,
      scoreDelta = scoreDelta,
      durationMillis = durationMillis,
      hintsUsed = hintsUsed,
    )
    return AnswerOutcome(updated, log, graduated, relapsed)
  }

  /**
   * Quick practice (flashcards): fixed points from the flashcard scheme, button rating maps to
   * Hard/Good (unknown — AGAIN) in the log. Flashcards don't test recall, so the card's learning
   * stage is preserved.
   */
  fun recordPractice(
    progress: ItemProgress,
    remembered: Boolean,
    flipped: Boolean,
    nowMillis: Long,
    settings: LearningSettings,
    durationMillis: Long? = null,
  ): AnswerOutcome {
    // Practice changes only the score: memory, state, due date, reviewCount and
    // lastReviewedAtMillis stay as they were, so practice never reschedules an item.
    val points = settings.flashcards
    val scoreDelta =
      if (!remembered) points.unknownPoints
      else if (flipped) points.knownPoints - points.hintPenalty
      else points.knownPoints
    // This grade only goes into the log; it never reaches FSRS.
    val grade = if (!remembered) Grade.AGAIN else if (flipped) Grade.HARD else Grade.GOOD
    val updated = progress.copy(score = (progress.score + scoreDelta).coerceIn(settings.scoreRange))
    // Here the logged scoreDelta is the actual change after clamping, so a known card already at
    // the top of scoreRange logs 0.
    val log = ReviewLogEntry(
      itemId = progress.itemId,
      timestampMillis = nowMillis,
      mode = TrainingMode.FLASHCARDS,
      grade = grade,
      stateBefore = progress.state,
      elapsedDays = progress.lastReviewedAtMillis?.let { epochDay(nowMillis) - epochDay(it) },
      scoreDelta = updated.score - progress.score,
      durationMillis = durationMillis,
      hintsUsed = if (flipped) 1 else 0,
    )
    return AnswerOutcome(updated, log, false, false)
  }

  /** Mastery check for LEARNING/RELEARNING cards: score threshold + credited success days. Relearning uses its own day count. */
  fun isMastered(progress: ItemProgress, settings: LearningSettings): Boolean {
    val required =
      if (progress.state == LearningState.RELEARNING) settings.relearnMinSuccessDays
      else settings.minSuccessDays
    // The last answer must have been a recall success
    return progress.score >= settings.masteryThreshold &&
      progress.successDays >= required &&
      progress.lastAnswerWasRecallSuccess
  }

  /** The "I know this" shortcut: skips the learning phase, the item becomes review with a scheduled due date. */
  fun markKnown(progress: ItemProgress, nowMillis: Long, settings: LearningSettings): ItemProgress {
    // Score and reviewCount are kept. The due date is computed from base, so it uses the memory
    // returned by fsrs.known.
    val base = progress.copy(
      state = LearningState.REVIEW,
      memory = fsrs.known(progress.memory),
      lastReviewedAtMillis = nowMillis,
      introducedAtMillis = progress.introducedAtMillis ?: nowMillis,
      successDays = 0,
      lastSuccessDay = null,
    )
    return base.copy(dueAtMillis = nextDue(base, nowMillis, settings))
  }

  /** Suspend/unsuspend: suspended items have no due date; unsuspending resets the success-day counters. */
  fun suspend(progress: ItemProgress): ItemProgress =
    progress.copy(state = LearningState.SUSPENDED, dueAtMillis = null)

  /**
   * An item that was answered before returns to LEARNING even if it was in REVIEW, so it must
   * reach mastery again before it gets a due date.
   */
  fun unsuspend(progress: ItemProgress): ItemProgress =
    progress.copy(
      state = if (progress.introducedAtMillis == null) LearningState.NEW else LearningState.LEARNING,
      dueAtMillis = null,
      successDays = 0,
      lastSuccessDay = null,
    )

  /** Estimated chance the item is still remembered (FSRS R); the full value before the first answer. */
  fun retrievability(progress: ItemProgress, nowMillis: Long): Double {
    val memory = progress.memory ?: return 1.0
    val lastReviewed = progress.lastReviewedAtMillis ?: return 1.0
    // Uses fractional days from the exact timestamps: 36 hours gives 1.5. A clock earlier than the
    // last review gives 0.
    val elapsedDays = (nowMillis - lastReviewed).coerceAtLeast(0L).toDouble() / DAY_MILLIS
    return fsrs.retrievability(memory.stability, elapsedDays)
  }

  private fun nextDue(progress: ItemProgress, nowMillis: Long, settings: LearningSettings): Long {
    // Without memory, the interval is computed as if stability were 1.0.
    val stability = progress.memory?.stability ?: 1.0
    var interval = fsrs.intervalDays(stability, settings.desiredRetention, settings.maxIntervalDays)
    // Fuzz spreads due dates (deterministically, without a clock) so session sizes stay flat
    if (settings.intervalFuzz && interval >= 3L) {
      interval = (interval * (1.0 + fuzzFraction(progress))).roundToLong()
        .coerceIn(1L, settings.maxIntervalDays.toLong())
    }
    // The due instant is the start of the target UTC day, not the current time of day: an answer
    // on day D at 15:00 with interval 4 falls due at 00:00 UTC of day D + 4.
    return (epochDay(nowMillis) + interval) * DAY_MILLIS
  }

  // Deterministic +-5% keyed on the item and its review count: repeated scheduling of the same
  // answer gives the same date, but consecutive due dates spread around the target day
  private fun fuzzFraction(progress: ItemProgress): Double {
    // The Int sum may wrap on overflow before widening, and the absolute value of the Long keeps
    // it nonnegative. mixed % 1001 lies in 0..1000 and maps to -0.05..0.05, so 750 gives (0.75 -
    // 0.5) * 0.1 = +0.025. recordAnswer increments reviewCount before scheduling, so each review
    // draws a new fraction.
    val mixed = (progress.itemId.hashCode() * 31 + progress.reviewCount).toLong().absoluteValue
    return ((mixed % 1001) / 1000.0 - 0.5) * 0.1
  }
}
