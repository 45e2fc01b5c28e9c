package xyz.velmelix.memo.training.learning

/** How an answer is entered. */
enum class AnswerInput { TILES, KEYBOARD }
