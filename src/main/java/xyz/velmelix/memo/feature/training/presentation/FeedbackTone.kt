package xyz.velmelix.memo.feature.training.presentation

/**
 * The tone of the feedback panel: right, right but with mistakes, or wrong.
 */
enum class FeedbackTone { RIGHT, RIGHT_WITH_MISTAKES, WRONG }
