/*
 * Shows the composable for whichever practice screen AppState currently selects, and connects that
 * screen's callbacks to the matching controller on AppState. TrainingDestination switches on
 * state.screen to render training, flashcards or match, and renders nothing for any other screen.
 * Per-session actions go straight to the controller through method references. Actions that
 * restart a session or leave the screen go through AppState lambdas.
 */
package xyz.velmelix.memo

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import xyz.velmelix.memo.feature.dashboard.presentation.titleOrNull
import xyz.velmelix.memo.feature.flashcards.ui.FlashcardsScreen
import xyz.velmelix.memo.feature.flashcards.ui.flashcardsScopeTitle
import xyz.velmelix.memo.feature.match.ui.MatchScreen
import xyz.velmelix.memo.feature.match.ui.matchSetTitle
import xyz.velmelix.memo.feature.training.TrainingScreen

@Composable
private fun TrainingDestination(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    modifier: Modifier,
) {
    val activeSet = state.activeSet
    // Computed once and shared by the training and match branches. When activeSet is null, the
    // safe call passes null to matchSetTitle instead of calling titleOrNull.
    val activeTitle = matchSetTitle(activeSet?.titleOrNull())
    when (state.screen) {
        AppScreen.TRAINING -> {
            val training = state.training
            // The controller's state is read on every recomposition, so the screen always shows
            // the controller's current value.
            val trainingState = training.state
            // Speech settings come from activeSetId, and closing or restarting goes through
            // AppState rather than the training controller.
            TrainingScreen(
                state = trainingState,
                activeTitle = activeTitle,
                compact = compact,
                onAnswerChange = training::onAnswerChange,
                onSubmit = training::submit,
                onHint = training::hint,
                onPick = training::pick,
                onNext = training::next,
                onMarkKnown = training::markKnown,
                onDontLearn = training::dontLearn,
                onTrainAgain = { state.trainAgain() },
                onClose = { state.closeTraining() },
                modifier = modifier,
                speechUi = inputs.speechFor(state.activeSetId),
                onListenHint = training::listenHint,
                onToggleInput = training::toggleInput,
                onChooseTile = training::chooseTile,
                onRemoveTile = training::removeTile,
                onMoveTile = training::moveTile,
                onRemoveLastTile = training::removeLastTile,
                onChooseTileByText = training::chooseTileByText,
                onShowTranslation = training::showTranslation,
                onStartSession = { state.startSession() },
                onStartOneMoreSession = { state.startOneMoreSession() },
            )
        }
        // Flashcards take their title from flashcardsScope and their speech settings from
        // flashcardsSetId, not from the active set.
        AppScreen.FLASHCARDS -> {
            val flashcards = state.flashcards
            val flashcardsState = flashcards.state
            FlashcardsScreen(
                state = flashcardsState,
                scopeTitle = flashcardsScopeTitle(state.flashcardsScope),
                compact = compact,
                onFlip = flashcards::flip,
                onRemember = flashcards::remember,
                onForget = flashcards::forget,
                onUndoLast = flashcards::undoLast,
                onRestartMissed = { flashcards.restartMissed() },
                onClose = { state.closeTraining() },
                modifier = modifier,
                speechUi = inputs.speechFor(state.flashcardsSetId),
            )
        }
        // Match uses the same activeTitle and activeSetId as training, so both show the active
        // set's title and speech settings.
        AppScreen.MATCH -> {
            val match = state.match
            val matchState = match.state
            MatchScreen(
                state = matchState,
                activeTitle = activeTitle,
                compact = compact,
                onTap = match::tap,
                onClearSelection = match::clearSelection,
                onSettle = match::settle,
                onNextBoard = match::nextBoard,
                onMatchAgain = { state.matchAgain() },
                onClose = { state.closeTraining() },
                modifier = modifier,
                speechUi = inputs.speechFor(state.activeSetId),
            )
        }
        else -> Unit
    }
}
