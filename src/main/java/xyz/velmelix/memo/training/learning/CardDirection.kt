package xyz.velmelix.memo.training.learning

/** Which side of the language pair is shown as the prompt. */
enum class CardDirection { FRONT_TO_BACK, BACK_TO_FRONT }
