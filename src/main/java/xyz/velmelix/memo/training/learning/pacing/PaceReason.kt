package xyz.velmelix.memo.training.learning.pacing

/** What drove a pace change. */
enum class PaceReason { REVIEWS_PILE_UP, LOW_ACCURACY, GOING_EASY }
