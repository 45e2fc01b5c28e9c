/*
 * Pairs each selectable pace-simulation state, including an off state, with its display label, and
 * turns a reason back into its choice through the companion lookup.
 */
package xyz.velmelix.memo.feature.settings

import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.settings_testing_pace_easy
import xyz.velmelix.memo.resources.settings_testing_pace_low_accuracy
import xyz.velmelix.memo.resources.settings_testing_pace_off
import xyz.velmelix.memo.resources.settings_testing_pace_pile_up
import org.jetbrains.compose.resources.StringResource
import xyz.velmelix.memo.training.learning.pacing.PaceReason

/**
 * One choice in the pace-state simulator, with its label. [reason] is the [PaceReason] it
 * simulates, or null for the "off" choice.
 */
internal enum class PaceSimulationOption(val reason: PaceReason?, val labelRes: StringResource) {
    OFF(null, Res.string.settings_testing_pace_off),
    PILE_UP(PaceReason.REVIEWS_PILE_UP, Res.string.settings_testing_pace_pile_up),
    LOW_ACCURACY(PaceReason.LOW_ACCURACY, Res.string.settings_testing_pace_low_accuracy),
    GOING_EASY(PaceReason.GOING_EASY, Res.string.settings_testing_pace_easy);

    companion object {
        /**
         * Matching uses equality on reason, so a null argument returns OFF; first throws
         * NoSuchElementException for any PaceReason that has no entry here.
         */
        fun of(reason: PaceReason?): PaceSimulationOption = entries.first { it.reason == reason }
    }
}
