/*
 * Extension functions on AppState that start, restart and leave the training screens. Each start
 * function asks one session engine (training, flashcards or match) to start over the current
 * items. On success it goes through openTraining, which saves the screen to come back to, records
 * the analytics session kind and switches to the target screen. On failure only a status message
 * is set and the screen stays as it was. closeTraining goes back to the saved screen, and
 * dictation is offered only when the speaker supports the active set's language.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.core.telemetry.analytics.SessionKind
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.feature.dashboard.presentation.TrainingMethod
import xyz.velmelix.memo.feature.dashboard.presentation.titleOrNull
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardsScope
import xyz.velmelix.memo.feature.flashcards.presentation.workingSetItems
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.status_build_empty
import xyz.velmelix.memo.resources.status_dictation_empty
import xyz.velmelix.memo.resources.status_dictation_no_voice
import xyz.velmelix.memo.resources.status_flashcards_empty
import xyz.velmelix.memo.resources.status_match_empty
import xyz.velmelix.memo.resources.status_no_due
import xyz.velmelix.memo.resources.status_pick_empty
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * False when there is no active set or its language is null, because a null result compared with
 * true gives false.
 */
internal fun AppState.dictationAvailable(): Boolean =
    activeSet?.language?.let { speaker.isAvailable(it) } == true

internal fun AppState.openTraining(target: AppScreen, kind: SessionKind) {
    // The current screen is saved only when it is not a training screen, so moving from one
    // training screen to another still returns to the screen the user started from.
    if (!screen.isTraining) trainingReturn = screen
    analyticsSession = kind
    screen = target
}

internal fun AppState.closeTraining() {
    // Clears any snackbar still showing from the session before the screen changes back.
    snackbarHostState.currentSnackbarData?.dismiss()
    screen = trainingReturn
    // Increases on every close, so each close leaves a new value.
    syncRequests++
}

internal fun AppState.startSession() {
    // If start returns false the screen does not change and the no-due message is shown instead.
    if (training.start(items, dictationAvailable = dictationAvailable())) {
        openTraining(AppScreen.TRAINING, SessionKind.DAILY)
    } else {
        statusMessage = uiText(Res.string.status_no_due)
    }
}

internal fun AppState.startFlashcards(roundItems: List<LearningItem>, scope: FlashcardsScope) {
    if (flashcards.start(roundItems)) {
        flashcardsScope = scope
        // Taken from the first round item, so it is null when roundItems is empty.
        flashcardsSetId = roundItems.firstOrNull()?.setId
        openTraining(AppScreen.FLASHCARDS, SessionKind.FLASHCARDS)
    } else {
        statusMessage = uiText(Res.string.status_flashcards_empty)
    }
}

internal fun AppState.startWriting() {
    // Both the forced write mode and the writingOnly flag are passed, unlike the other forced-mode
    // starts.
    if (training.start(items, training = TrainingMode.WRITE_TRANSLATION, writeOnly = true)) {
        openTraining(AppScreen.TRAINING, SessionKind.WRITE)
    } else {
        statusMessage = uiText(Res.string.status_no_due)
    }
}

internal fun AppState.startPick() {
    if (training.start(items, training = TrainingMode.PICK_ANSWER)) {
        openTraining(AppScreen.TRAINING, SessionKind.PICK)
    } else {
        statusMessage = uiText(Res.string.status_pick_empty)
    }
}

internal fun AppState.startBuild() {
    if (training.start(items, training = TrainingMode.BUILD_SENTENCE)) {
        openTraining(AppScreen.TRAINING, SessionKind.BUILD)
    } else {
        statusMessage = uiText(Res.string.status_build_empty)
    }
}

internal fun AppState.startDictation() {
    // Voice is checked first, so a missing voice gets its own message rather than the empty-items
    // one.
    if (!dictationAvailable()) {
        statusMessage = uiText(Res.string.status_dictation_no_voice)
    } else if (training.start(
            items,
            training = TrainingMode.DICTATION,
            dictationAvailable = true,
        )
    ) {
        openTraining(AppScreen.TRAINING, SessionKind.DICTATION)
    } else {
        statusMessage = uiText(Res.string.status_dictation_empty)
    }
}

internal fun AppState.startMatch() {
    if (match.start(items, dictationAvailable())) {
        openTraining(AppScreen.MATCH, SessionKind.MATCH)
    } else {
        statusMessage = uiText(Res.string.status_match_empty)
    }
}

/**
 * Starts the session for the chosen training method.
 */
internal fun AppState.startMethod(method: TrainingMethod) {
    // Methods not listed reach the else branch, which does nothing and sets no message.
    when (method) {
        TrainingMethod.WRITING -> startWriting()
        TrainingMethod.MATCH -> startMatch()
        TrainingMethod.CHOICE -> startPick()
        TrainingMethod.BUILD_SENTENCE -> startBuild()
        TrainingMethod.DICTATION -> startDictation()
        TrainingMethod.FLASHCARDS -> {
            // The flashcard round is the working set built from the active learning items and
            // their progress. Its scope takes the active set's title, or null, with the second
            // field null.
            val learningItems = learning.activeItems(items)
            val workingSet = workingSetItems(learningItems, learning.progress())
            startFlashcards(workingSet, FlashcardsScope(activeSet?.titleOrNull(), null))
        }
        else -> Unit
    }
}

internal fun AppState.trainAgain() {
    // Restarts over the current items. On failure only the status message changes and the screen
    // stays.
    if (!training.again(items)) {
        statusMessage = uiText(
            // again() repeats build and dictation practice in their own mode and every other
            // session as multiple choice.
            when (analyticsSession) {
                SessionKind.BUILD -> Res.string.status_build_empty
                SessionKind.DICTATION -> Res.string.status_dictation_empty
                else -> Res.string.status_pick_empty
            }
        )
    }
}

internal fun AppState.matchAgain() {
    if (!match.again(items)) {
        statusMessage = uiText(Res.string.status_match_empty)
    }
}
