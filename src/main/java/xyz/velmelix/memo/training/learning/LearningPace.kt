/*
 * Maps three session knobs to named presets and back. withPace writes a preset's values into
 * LearningSettings, and the pace property reads them back out: first by an exact match on all
 * three knobs, otherwise as the nearest preset.
 */
package xyz.velmelix.memo.training.learning

import kotlin.math.abs

/**
 * Named learning paces — a preset bundle of three session knobs (see [LearningSettings.withPace]).
 * The session knobs remain the canonical representation; the pace is derived back from the
 * settings, with hand-set combinations mapped to the nearest preset.
 */
enum class LearningPace(val newItemsPerDay: Int, val workingSetSize: Int, val maxReviewsPerDay: Int) {
  /**
   * Constructor order is newItemsPerDay, workingSetSize, maxReviewsPerDay.
   */
  EASY(7, 7, 60),
  NORMAL(14, 10, 100),
  INTENSIVE(24, 15, 150),
  INCREDIBLE(36, 20, 250);

  fun matches(newItemsPerDay: Int, workingSetSize: Int, maxReviewsPerDay: Int) =
    newItemsPerDay == this.newItemsPerDay && workingSetSize == this.workingSetSize && maxReviewsPerDay == this.maxReviewsPerDay

  /**
   * nearest ignores maxReviewsPerDay and sums the relative gaps on the other two knobs. For 12 new
   * items and a working set of 10, EASY scores 5/7 + 3/7 ≈ 1.14 and NORMAL scores 2/14 ≈ 0.14, so
   * NORMAL wins; ties go to the earlier entry.
   */
  companion object {
    val DEFAULT = NORMAL

    /** NULL = hand-set combination (custom) */
    fun of(newItemsPerDay: Int, workingSetSize: Int, maxReviewsPerDay: Int): LearningPace? =
      entries.firstOrNull { it.matches(newItemsPerDay, workingSetSize, maxReviewsPerDay) }

    /** The preset closest to a customization: distance per knob, relative to the preset magnitude */
    fun nearest(newItemsPerDay: Int, workingSetSize: Int): LearningPace =
      entries.minBy { pace ->
        abs(newItemsPerDay - pace.newItemsPerDay).toDouble() / pace.newItemsPerDay +
          abs(workingSetSize - pace.workingSetSize).toDouble() / pace.workingSetSize
      }
  }
}

/** The session knobs as a named pace — the nearest preset for hand-set combinations */
val LearningSettings.pace: LearningPace
  get() = LearningPace.of(newItemsPerDay, workingSetSize, maxReviewsPerDay)
    ?: LearningPace.nearest(newItemsPerDay, workingSetSize)

/** Applies a preset as a bundle: working set + new items + review limit, other settings unchanged */
fun LearningSettings.withPace(pace: LearningPace) = copy(
  workingSetSize = pace.workingSetSize,
  newItemsPerDay = pace.newItemsPerDay,
  maxReviewsPerDay = pace.maxReviewsPerDay,
)
