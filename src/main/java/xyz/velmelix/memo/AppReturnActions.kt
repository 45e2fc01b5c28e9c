/*
 * Handles the backlog left by a return and the daily extras around it. Ending or spreading the
 * backlog stores an undo record in returnUndo, and undoReturn restores from that record by its
 * shape. Each action that changes learning state bumps returnRevision, and those that change
 * schedules also bump syncRequests.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.core.telemetry.analytics.SessionKind
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.settings_testing_due_done
import xyz.velmelix.memo.resources.status_no_due

/**
 * Ends the return backlog (undoable) and requests a sync. Remembers the
 * previous state for the Undo.
 */
internal fun AppState.endReturn() {
    val ended = learning.endReturn()
    returnUndo = ReturnUndo.Ended(ended)
    returnRevision += 1
    syncRequests += 1
}

/**
 * Spreads the return backlog (undoable) and requests a sync. When anything
 * moved, the previous schedule is remembered for the Undo.
 */
internal fun AppState.spreadReturnBacklog() {
    val previous = learning.spreadBacklog(items)
    // An empty result means nothing moved, so any earlier undo record is kept rather than
    // replaced.
    if (previous.isNotEmpty()) returnUndo = ReturnUndo.Spread(previous)
    returnRevision += 1
    syncRequests += 1
}

/** Puts back whatever [undo] captured, by its recorded shape. */
internal fun AppState.undoReturn(undo: ReturnUndo) {
    // The when covers both ReturnUndo shapes: Ended goes back through restoreReturn, Spread
    // through restoreAll with the saved schedule.
    when (undo) {
        is ReturnUndo.Ended -> learning.restoreReturn(undo.previous)
        is ReturnUndo.Spread -> learning.restoreAll(undo.previous)
    }
    returnRevision += 1
    syncRequests += 1
}

/** Starts one more daily training session, or reports that nothing is due. */
internal fun AppState.startOneMoreSession() {
    val prepared = training.start(
        items,
        dictationAvailable = dictationAvailable(),
        extraReviews = true,
    )
    // start reports whether a session was prepared; if not, only the status message changes.
    if (prepared) openTraining(AppScreen.TRAINING, SessionKind.DAILY)
    else statusMessage = uiText(Res.string.status_no_due)
}

/** Marks the caught-up notice as seen. */
internal fun AppState.openCaughtUp() {
    learning.markCaughtUpSeen()
    // Unlike the backlog actions, this requests no sync.
    returnRevision += 1
}

/** Debug hook: switches the simulated return on or off. */
internal fun AppState.simulateReturn(on: Boolean) {
    learning.setReturnSimulation(on)
    returnSimulated = on
    returnRevision += 1
}

/** Debug hook: makes reviews due now and reports how many. */
internal fun AppState.makeReviewsDue() {
    val reviews = learning.makeReviewsDue(items)
    // The count returned by makeReviewsDue fills the status text.
    statusMessage = uiText(Res.string.settings_testing_due_done, reviews)
    returnRevision += 1
    syncRequests += 1
}
