/*
 * Maps grades and card feedback onto display decisions.
 */
package xyz.velmelix.memo.feature.training.presentation

import xyz.velmelix.memo.training.learning.Grade

/** Оценка означает ошибку при повторении. */
public val Grade.hadMistake: Boolean get() = this == Grade.AGAIN || this == Grade.HARD

/** Классифицируем, что именно отрисовать пользователю — в зависимости от correct/skipped/points. */
public val CardFeedback.tone: FeedbackTone
    get() = when {
        // A skipped card counts as wrong even if correct is true.
        !correct || skipped -> FeedbackTone.WRONG
        // A correct card with 0.0 or negative points falls through to RIGHT_WITH_MISTAKES.
        points > 0.0 -> FeedbackTone.RIGHT
        else -> FeedbackTone.RIGHT_WITH_MISTAKES
    }
