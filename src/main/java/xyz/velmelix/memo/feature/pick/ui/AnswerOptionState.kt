/*
 * Enumerates the four states an answer option can take.
 */
package xyz.velmelix.memo.feature.pick.ui

internal enum class AnswerOptionState {
    DEFAULT,
    CORRECT,
    WRONG,
    DIMMED,
}
