/*
 * Applies, reverts, dismisses and simulates pace advice, then bumps paceRevision so observers see
 * new pace state. applyPaceAdvice keeps the earlier pace in paceSwitch, and undoPaceSwitch takes
 * that record back as its argument.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.training.learning.pace
import xyz.velmelix.memo.training.learning.withPace
import xyz.velmelix.memo.training.learning.pacing.PaceAdvice
import xyz.velmelix.memo.training.learning.pacing.PaceReason

/**
 * Applies the pace advice's suggestion to the learning settings (undoable).
 * Remembers the previous pace for the confirm step's Undo.
 */
internal fun AppState.applyPaceAdvice(advice: PaceAdvice) {
    val current = learningSettings.current
    val from = current.pace
    changeLearningSettings(current.withPace(advice.suggested))
    // Bumped with every settings change here, in both apply and undo.
    settingsResetKey += 1
    paceSwitch = PaceSwitch(from, advice.suggested)
    paceRevision += 1
}

/** Puts the pre-apply pace back (the confirm step's Undo). */
internal fun AppState.undoPaceSwitch(switch: PaceSwitch) {
    // Only the pace is swapped back, because withPace is applied to the current settings, so other
    // edits made since the apply remain.
    changeLearningSettings(learningSettings.current.withPace(switch.from))
    settingsResetKey += 1
    paceRevision += 1
}

/**
 * Dismissal goes to the learning model, and paceSwitch is left unchanged.
 */
internal fun AppState.dismissPaceAdvice() {
    learning.dismissPaceAdvice()
    paceRevision += 1
}

/**
 * Debug hook: lets the learning model simulate pace advice for [reason] and
 * records the simulation in the state.
 */
internal fun AppState.simulatePaceAdvice(reason: PaceReason?) {
    learning.simulatePaceAdvice(reason)
    paceSimulation = reason
    paceRevision += 1
}
